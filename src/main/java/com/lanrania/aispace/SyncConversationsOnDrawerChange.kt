package com.lanrania.aispace

import com.lanrania.aispace.data.Repository

internal suspend fun syncConversationsOnDrawerChange(
    drawerOpen: Boolean,
    repository: Repository,
    currentMainRoute: String?,
    drawerResetDispatchedForCurrentOpen: androidx.compose.runtime.MutableState<Boolean>,
    appState: androidx.compose.runtime.MutableState<com.lanrania.aispace.data.AppState>
) {
    // Clearing the flag on close lets the next open count as a fresh open.
    if (!drawerOpen) {
        setDrawerResetDispatched(drawerResetDispatchedForCurrentOpen, false)
    }
    if (drawerOpen) {
        // Each open reloads conversations for the assistant derived from the current route and
        // state. The state is copied after the fetch, so a change made while it ran is kept.
        val conversations = repository.getConversationsAsync(
            conversationAssistantIdForRoute(
                repository = repository,
                route = currentMainRoute,
                state = readAppState(appState)
            )
        )
        writeAppState(appState, readAppState(appState).copy(conversations = conversations))
    }
}
