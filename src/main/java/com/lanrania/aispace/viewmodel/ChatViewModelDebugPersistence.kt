/*
 * Saves the given message list for this conversation and assistant through persistMessages,
 * catching any Throwable so a failed save never reaches the caller.
 */
package com.lanrania.aispace.viewmodel

import android.util.Log

import com.lanrania.aispace.data.Message

internal class ChatViewModelDebugPersistence(
    private val model: ChatViewModel,
    private val conversationId: String,
    private val assistantId: String,
    private val withDebug: List<Message>,
) {
    suspend operator fun invoke() {
        try {
            model.persistMessages(conversationId, assistantId, withDebug)
        } catch (e: Throwable) {
            // A failure is only logged, and only when the ChatViewModel tag allows debug output.
            if (Log.isLoggable("ChatViewModel", Log.DEBUG)) {
                Log.d("ChatViewModel", "stream[$conversationId] debug persistence failed: ${e.message.orEmpty()}")
            }
        }
    }
}
