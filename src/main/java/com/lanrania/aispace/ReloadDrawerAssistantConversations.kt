package com.lanrania.aispace

import androidx.compose.runtime.MutableState
import com.lanrania.aispace.data.AppState
import com.lanrania.aispace.data.Repository

suspend fun reloadDrawerAssistantConversations(
    repository: Repository,
    drawerAssistantId: String,
    appState: MutableState<AppState>
) {
    val conversations = repository.getConversationsAsync(drawerAssistantId)
    // Read after the fetch, so a change made while it ran is kept.
    val state = appState.value
    appState.value = state.copy(conversations = conversations)
}
