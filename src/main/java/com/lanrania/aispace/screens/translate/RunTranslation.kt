/*
 * Runs one translation turn: it makes sure a conversation exists, saves the user's source text,
 * streams the model's reply into the shown result, and then saves the cleaned reply as an
 * assistant message. The caller's MutableState values let the UI follow progress. isTranslating is
 * set at the start and cleared either when the reply is blank or after the reply is saved.
 * translatedText is rebuilt chunk by chunk by TranslationStreamCollector while the stream runs.
 */
package com.lanrania.aispace.screens.translate

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lanrania.aispace.data.Message
import com.lanrania.aispace.data.ModelApiFactory
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.utils.ThinkTagProcessor

import java.util.Date
import java.util.UUID

internal suspend fun runTranslation(
    repository: Repository,
    assistantId: String,
    currentConversationId: String?,
    onCurrentConversationChange: (String) -> Unit,
    context: Context,
    resolvedTarget: TranslationLanguage,
    defaultLanguage: TranslationLanguage,
    reasoningEnabled: Boolean,
    isTranslating: MutableState<Boolean>,
    translatedText: MutableState<String>,
    sourceText: MutableState<String>,
    sourceLang: MutableState<TranslationLanguage>
) {
    isTranslating.value = true
    // Cleared before streaming starts so that text from a previous run never shows while the new
    // reply builds up.
    translatedText.value = ""

    val conversationId = ensureTranslationConversation(
        repository = repository,
        assistantId = assistantId,
        currentConversationId = currentConversationId,
        sourceText = sourceText.value
    )
    // Reported before any request is made, so the caller keeps the conversation id even when the
    // reply later turns out empty.
    onCurrentConversationChange(conversationId)

    val userMessage = Message(
        id = UUID.randomUUID().toString(),
        text = sourceText.value,
        isUser = true,
        timestamp = Date()
    )
    // The user message is saved before the request, so it stays in the history even when no reply
    // gets stored.
    val updatedUserMessages = repository.getMessagesAsync(conversationId, assistantId) + userMessage
    repository.saveMessages(conversationId, assistantId, updatedUserMessages)
    repository.updateLastMessage(conversationId, sourceText.value)

    val prompt = buildTranslationPrompt(
        context = context,
        sourceLang = sourceLang.value,
        resolvedTarget = resolvedTarget,
        defaultLanguage = defaultLanguage,
        reasoningEnabled = reasoningEnabled
    )

    // The model gets only the system prompt and the current source text, not the earlier messages
    // stored for this conversation.
    val messagesForApi = listOf(
        com.lanrania.aispace.network.Message("system", prompt),
        com.lanrania.aispace.network.Message("user", sourceText.value)
    )

    val apiService = ModelApiFactory(repository).getModelApiServiceFor(assistantId)
    val modelInfo = resolveModelInfo(repository, assistantId)
    val resultBuilder = StringBuilder()

    apiService.streamAIResponse(
        messages = messagesForApi,
        modelInfo = modelInfo
    ).collect(
        TranslationStreamCollector(
            resultBuilder = resultBuilder,
            context = context,
            translatedText = translatedText
        )
    )

    // The streamed state text is preferred, and the raw buffer is used only if that is blank;
    // either way the result is stripped of think tags next.
    val finalResult = translatedText.value.ifBlank { resultBuilder.toString() }
    val cleanedResult = ThinkTagProcessor.removeThinkTags(finalResult).trim()
    // A blank reply ends the run without an assistant message, leaving only the user message
    // saved.
    if (cleanedResult.isBlank()) {
        isTranslating.value = false
        return
    }

    val aiMessage = Message(
        id = UUID.randomUUID().toString(),
        text = cleanedResult,
        isUser = false,
        timestamp = Date()
    )
    // Appends to the list saved before streaming instead of reloading it from the repository.
    val finalMessages = updatedUserMessages + aiMessage
    repository.saveMessages(conversationId, assistantId, finalMessages)
    repository.updateLastMessage(conversationId, cleanedResult)
    isTranslating.value = false
}
