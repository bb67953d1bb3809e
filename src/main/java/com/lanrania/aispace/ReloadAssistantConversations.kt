package com.lanrania.aispace

import androidx.compose.runtime.MutableState
import com.lanrania.aispace.data.AppState
import com.lanrania.aispace.data.Repository

suspend fun reloadAssistantConversations(
    repository: Repository,
    appState: MutableState<AppState>
) {
    // A null current assistant id in state falls back to the repository's current assistant id.
    val assistantId = appState.value.currentAssistantId ?: repository.getCurrentAssistantId()
    val conversations = repository.getConversationsAsync(assistantId)
    // Read after the fetch, so a change made while it ran is kept.
    val state = appState.value
    appState.value = state.copy(conversations = conversations)
}
