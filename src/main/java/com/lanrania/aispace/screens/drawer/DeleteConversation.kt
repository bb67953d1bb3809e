/*
 * Deletes a conversation from the repository and then drops its id from the pinned set. It then
 * tells the caller with a "deleted:<id>" string and shows a toast.
 */
package com.lanrania.aispace.screens.drawer

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanrania.aispace.R
import com.lanrania.aispace.data.Conversation
import com.lanrania.aispace.data.Repository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteConversation(
    repository: Repository,
    conversation: Conversation,
    onConversationSelected: (String) -> Unit,
    pinnedConversations: MutableState<Set<String>>,
    context: Context
) {
    try {
        repository.deleteConversation(conversation.id)
        if (pinnedConversations.value.contains(conversation.id)) {
            // A new set is assigned rather than changed in place, so readers of the state see the
            // update.
            pinnedConversations.value = pinnedConversations.value - conversation.id
        }
        onConversationSelected("deleted:${conversation.id}")
        // Toasts are shown on the main dispatcher because this suspend function may run elsewhere.
        withContext(Dispatchers.Main) {
            ShowDeletedToast(context).invoke()
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            ShowDeleteFailedToast(context, e).invoke()
        }
    }
}
