package com.lanrania.aispace

import androidx.compose.runtime.MutableState
import com.lanrania.aispace.data.AppState
import com.lanrania.aispace.data.Repository

suspend fun reloadConversationsForAssistant(
    repository: Repository,
    assistantId: String,
    appState: MutableState<AppState>
) {
    // Read before the fetch suspends, so the copy below writes back other fields as they were
    // then.
    val state = appState.value
    val conversations = repository.getConversationsAsync(assistantId)
    appState.value = state.copy(conversations = conversations)
}
