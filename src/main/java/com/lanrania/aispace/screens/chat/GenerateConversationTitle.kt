/*
 * Asks the model for a short conversation title built from the given text, then saves it and
 * refreshes the assistant's conversation list. It skips image-generation services, conversations
 * whose title is already set and not the default, and replies that are blank or start with the
 * error prefix.
 */
package com.lanrania.aispace.screens.chat

import android.content.Context

import com.lanrania.aispace.R
import com.lanrania.aispace.data.Message
import com.lanrania.aispace.data.ModelRequestResolver
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.utils.ThinkTagProcessor
import com.lanrania.aispace.viewmodel.ChatViewModel

import java.util.Date
import java.util.UUID

internal suspend fun generateConversationTitle(
    vm: ChatViewModel,
    conversationId: String,
    repository: Repository,
    assistantId: String,
    context: Context,
    text: String,
    refreshConversations: suspend (String) -> Unit
) {
    try {
        // Waits for the conversation's stream first, so the title request does not run while a
        // reply is still streaming.
        waitForConversationStreamToFinish(vm, conversationId)

        val request = ModelRequestResolver.resolve(repository, assistantId)
        if (request.isImageGenerationService) {
            return
        }

        val defaultConversationTitle = repository.getCurrentDefaultConversationTitle()
        val conversations = repository.getConversationsAsync(assistantId)
        val currentTitle = conversations.find { it.id == conversationId }?.title.orEmpty()
        // A conversation that is not found gives an empty title, so generation still goes ahead.
        if (currentTitle.isNotBlank() && currentTitle != defaultConversationTitle) {
            return
        }

        val titlePrompt = context.getString(R.string.chat_title_generation_prompt, text)
        val prompt =
            listOf(
                Message(
                    id = UUID.randomUUID().toString(),
                    text = titlePrompt,
                    isUser = true,
                    timestamp = Date()
                )
            )
        val rawTitle =
            repository.getAIResponse(
                messages = prompt,
                conversationId = conversationId
            )
        // For example, "<b>Trip</b>\nPlan" becomes "Trip Plan". Tags and newlines turn into
        // spaces, runs of spaces collapse, outer quotes are trimmed, and the result is cut to 20
        // characters.
        val sanitizedTitle = ThinkTagProcessor.removeThinkTags(rawTitle)
            .replace(Regex("<[^>]+>"), " ")
            .replace("\n", " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .trim('"', '“', '”', '\'')
            .take(20)

        if (sanitizedTitle.isBlank()) {
            return
        }

        // The prefix is formatted with an empty argument, so a reply that begins with that text is
        // not saved as a title.
        val errorPrefix = context.getString(R.string.error_prefix, "").removeSuffix("")
        if (sanitizedTitle.startsWith(errorPrefix)) {
            return
        }

        repository.updateConversationTitle(conversationId, sanitizedTitle)
        // Refreshes the list so the new title shows up.
        refreshConversations(assistantId)
    } catch (e: Exception) {
        // Title generation is best-effort; failures are ignored.
    }
}
