package com.lanrania.aispace

import androidx.compose.runtime.MutableState
import com.lanrania.aispace.data.AppState
import com.lanrania.aispace.data.Repository

suspend fun reloadConversationsForAssistant(
    repository: Repository,
    assistantId: String,
    appState: MutableState<AppState>
) {
    val conversations = repository.getConversationsAsync(assistantId)
    // Read after the fetch, so a change made while it ran is kept.
    val state = appState.value
    appState.value = state.copy(conversations = conversations)
}
