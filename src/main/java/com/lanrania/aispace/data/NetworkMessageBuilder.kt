/*
 * Turns chat messages into API messages on the IO dispatcher, in one of two shapes. For
 * image-generation services, all user messages merge into one user message, with their texts
 * joined by spaces and their image URIs deduplicated. Otherwise the full history is replayed in
 * order after an optional system prompt. In that case only the latest user message carries images:
 * its own first, then those of the most recent assistant message that had any, plus a note telling
 * the model which are which.
 */
package com.lanrania.aispace.data

import android.content.Context
import com.lanrania.aispace.network.Message as ApiMessage
import com.lanrania.aispace.network.createImageMessage
import com.lanrania.aispace.utils.ImageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NetworkMessageBuilder {
    suspend fun build(
        context: Context,
        messages: List<Message>,
        systemPrompt: String,
        isImageGenerationService: Boolean,
    ): List<ApiMessage> = withContext(Dispatchers.IO) {
        if (isImageGenerationService) {
            val userMessages = messages.filter { it.isUser }
            // With no user messages, one empty user message is still returned, so the result is
            // not empty.
            if (userMessages.isEmpty()) return@withContext listOf(ApiMessage("user", ""))

            val text = userMessages.joinToString(" ") { it.text }.trim()
            val allUris = userMessages.flatMap { it.imageUris }.distinct()
            if (allUris.isNotEmpty()) {
                // URIs that prepareImageUrl maps to null are dropped; if every one is dropped,
                // createImageMessage still gets an empty URL list.
                val urls = allUris.mapNotNull { ImageUtils.prepareImageUrl(context, it) }
                return@withContext listOf(createImageMessage("user", text, urls))
            }
            return@withContext listOf(ApiMessage("user", text))
        }

        val out = mutableListOf<ApiMessage>()
        if (systemPrompt.isNotBlank()) {
            out.add(ApiMessage("system", systemPrompt))
        }

        val lastUserMessage = messages.lastOrNull { it.isUser }
        val lastAssistantMessageWithImages = messages.lastOrNull { !it.isUser && it.imageUris.isNotEmpty() }

        for (message in messages) {
            val role = if (message.isUser) "user" else "assistant"
            val isLatestUser = message.isUser && message == lastUserMessage
            if (isLatestUser) {
                val userImages = message.imageUris
                val assistantImages = lastAssistantMessageWithImages?.imageUris ?: emptyList()
                // User images come before assistant images, which is the order the appended note
                // describes; the note's counts are of URIs before null filtering.
                val imageUrisToSend = userImages + assistantImages
                val urls = imageUrisToSend.mapNotNull { ImageUtils.prepareImageUrl(context, it) }
                // When no URL survives preparation, the message goes out as plain text without the
                // note.
                if (urls.isNotEmpty()) {
                    val tags = buildString {
                        append("\n\n[Images]\n")
                        append("User images: ${userImages.size}, shown first in order.\n")
                        append("Assistant images: ${assistantImages.size}, shown after user images in order.\n")
                        append("Please distinguish them accordingly.")
                    }
                    out.add(createImageMessage(role, message.text + tags, urls))
                } else {
                    out.add(ApiMessage(role, message.text))
                }
            } else {
                out.add(ApiMessage(role, message.text))
            }
        }
        out
    }
}
