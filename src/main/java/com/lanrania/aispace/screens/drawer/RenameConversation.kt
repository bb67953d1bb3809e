/*
 * Stores a new title for a conversation, exactly as given, with no trimming or empty check. It
 * then signals "refresh_needed" to the caller and confirms with a short toast on the main thread.
 */
package com.lanrania.aispace.screens.drawer

import android.content.Context
import android.widget.Toast
import com.lanrania.aispace.R
import com.lanrania.aispace.data.Conversation
import com.lanrania.aispace.data.Repository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun renameConversation(
    repository: Repository,
    conversation: Conversation,
    newTitle: String,
    onConversationSelected: (String) -> Unit,
    context: Context
) {
    try {
        repository.updateConversationTitle(conversation.id, newTitle)
        onConversationSelected("refresh_needed")
        withContext(Dispatchers.Main) {
            Toast.makeText(context, context.getString(R.string.drawer_conversation_renamed), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, context.getString(R.string.drawer_update_failed, e.message), Toast.LENGTH_LONG).show()
        }
    }
}
