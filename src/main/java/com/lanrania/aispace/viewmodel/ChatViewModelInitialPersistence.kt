/*
 * Saves the updated message list, stores a preview built by userPreviewText from the text, image
 * URIs, attachments and labels as the conversation's last message, then calls the refresh callback
 * with the assistant id. The three steps run in this order inside one try, so a failure skips
 * every later step and is swallowed, being logged only when debug logging is enabled.
 */
package com.lanrania.aispace.viewmodel

import android.util.Log

import com.lanrania.aispace.data.FileAttachment
import com.lanrania.aispace.data.Message

internal class ChatViewModelInitialPersistence(
    private val model: ChatViewModel,
    private val conversationId: String,
    private val assistantId: String,
    private val updatedMessages: List<Message>,
    private val text: String,
    private val imageUris: List<String>,
    private val attachments: List<FileAttachment>,
    private val sentImagesAndFilesLabel: String,
    private val sentImagesLabel: String,
    private val sentFilesLabel: String,
    private val onConversationListRefresh: suspend (String) -> Unit,
) {
    suspend operator fun invoke() {
        try {
            model.persistMessages(conversationId, assistantId, updatedMessages)
            val lastMsg = userPreviewText(
                text,
                imageUris,
                attachments,
                sentImagesAndFilesLabel,
                sentImagesLabel,
                sentFilesLabel,
            )
            model.updateLastMessage(conversationId, assistantId, lastMsg)
            // Runs after updateLastMessage, so a refresh sees the preview that was just stored.
            onConversationListRefresh(assistantId)
        } catch (e: Throwable) {
            if (Log.isLoggable("ChatViewModel", Log.DEBUG)) {
                Log.d("ChatViewModel", "stream[$conversationId] initial persistence failed: ${e.message.orEmpty()}")
            }
        }
    }
}
