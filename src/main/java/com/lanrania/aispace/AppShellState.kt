package com.lanrania.aispace

import androidx.compose.runtime.MutableState
import com.lanrania.aispace.data.AppState
import com.lanrania.aispace.data.Repository

internal fun readAppState(appState: MutableState<AppState>): AppState = appState.value

internal fun writeAppState(appState: MutableState<AppState>, value: AppState) {
    appState.value = value
}

internal fun setDrawerResetDispatched(drawerResetDispatchedForCurrentOpen: MutableState<Boolean>, value: Boolean) {
    drawerResetDispatchedForCurrentOpen.value = value
}

/**
 * Asks the shell to reset its transient UI (focus, keyboard) once per drawer open: the first call
 * after the drawer closed bumps the request, later calls in the same open do nothing.
 */
internal fun dispatchDrawerUiResetIfNeeded(
    drawerResetDispatchedForCurrentOpen: MutableState<Boolean>,
    drawerUiResetRequest: MutableState<Int>
) {
    if (!drawerResetDispatchedForCurrentOpen.value) {
        drawerResetDispatchedForCurrentOpen.value = true
        drawerUiResetRequest.value += 1
    }
}

/**
 * The assistant whose conversations the drawer lists on a route: the tool assistants for image
 * generation and translation, otherwise the current assistant.
 */
internal fun conversationAssistantIdForRoute(repository: Repository, route: String?, state: AppState): String =
    when (route) {
        MainRoute.ImageGeneration -> "tool_image_generation"
        MainRoute.Translation -> "tool_translation"
        else -> state.currentAssistantId ?: repository.getCurrentAssistantId()
    }
