package com.lanrania.aispace

import androidx.compose.runtime.MutableState
import com.lanrania.aispace.data.AppState
import com.lanrania.aispace.data.Repository

suspend fun reloadImageGenerationConversations(
    repository: Repository,
    appState: MutableState<AppState>
) {
    // Image generation conversations are stored under this fixed assistant id.
    val conversations = repository.getConversationsAsync("tool_image_generation")
    // Read after the fetch, so a change made while it ran is kept.
    val state = appState.value
    appState.value = state.copy(conversations = conversations)
}
