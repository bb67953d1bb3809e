/*
 * Starts a fresh conversation for an assistant. It creates and stores the conversation with an
 * empty message list, and may seed its knowledge-base selection from the assistant's defaults. It
 * then points the app state at the new conversation and clears the chat view model.
 */
package com.lanrania.aispace.screens.chat

import android.content.Context
import com.lanrania.aispace.R
import com.lanrania.aispace.data.AppState
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.viewmodel.ChatViewModel

internal suspend fun newConversationFromAssistant(
    assistantId: String,
    context: Context,
    repository: Repository,
    appState: AppState,
    onAppStateChange: (AppState) -> Unit,
    vm: ChatViewModel
) {
    val assistant = repository.getAssistantById(assistantId)
    val title = context.getString(R.string.conversation_new)
    // If the assistant lookup returns null, the localized default name and prompt strings are used
    // instead.
    val agentNameFallback = assistant?.name ?: context.getString(R.string.default_assistant_name)
    val agentPromptFallback = assistant?.systemPrompt ?: context.getString(R.string.default_assistant_prompt)
    val new = repository.createNewConversation(
        assistantId,
        title,
        agentNameFallback,
        agentPromptFallback
    )
    repository.saveMessages(new.id, assistantId, emptyList())
    if (repository.knowledgeSettings.inheritAssistantDefaultsToConversation) {
        val defaults = repository.getAssistantDefaultKbSelection(assistantId)
        // An empty default list leaves the new conversation's selection unset.
        if (defaults.isNotEmpty()) {
            repository.setConversationKbSelection(new.id, defaults)
        }
    }
    // The conversation list is reloaded after creation so that it includes the new entry.
    onAppStateChange(
        appState.copy(
            conversations = repository.getConversationsAsync(assistantId),
            currentConversationId = new.id
        )
    )
    vm.setMessages(emptyList())
    vm.resetInput()
}
