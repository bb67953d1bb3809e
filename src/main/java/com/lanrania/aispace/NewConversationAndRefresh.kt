/*
 * Creates a conversation for an assistant, stores an empty message list for it, then refreshes app
 * state so the new conversation is listed and selected.
 */
package com.lanrania.aispace

import com.lanrania.aispace.data.Repository

internal suspend fun newConversationAndRefresh(
    repository: Repository,
    assistantId: String,
    appState: androidx.compose.runtime.MutableState<com.lanrania.aispace.data.AppState>
) {
    val assistant = repository.getAssistantById(assistantId)
    val title = repository.getCurrentDefaultConversationTitle()
    // An id with no matching assistant falls back to the repository's default name and prompt.
    val assistantName = assistant?.name ?: repository.getDefaultAssistantName()
    val systemPrompt = assistant?.systemPrompt ?: repository.getDefaultAssistantPrompt()
    val conversation = repository.createNewConversation(
        assistantId,
        title,
        assistantName,
        systemPrompt
    )
    repository.saveMessages(conversation.id, assistantId, emptyList())
    // State is read only after the repository calls, so other fields keep their latest values.
    writeAppState(
        appState,
        readAppState(appState).copy(
            conversations = repository.getConversationsAsync(assistantId),
            currentConversationId = conversation.id,
            currentAssistantId = assistantId
        )
    )
}
