/*
 * Re-fetches the drawer assistant's conversations after one is deleted, and picks the selection
 * for the current main route. Each route keeps its own selected id in AppState. The same rule
 * applies to each: drop the id if it was deleted or is no longer listed, then fall back to the
 * first conversation, or null if the list is empty.
 */
package com.lanrania.aispace

import androidx.compose.runtime.MutableState
import com.lanrania.aispace.data.AppState
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.navigation.LayeredNavigatorState

internal suspend fun refreshConversationSelection(
    repository: Repository,
    drawerAssistantId: String,
    currentMainRoute: String,
    layeredNavigator: LayeredNavigatorState<OverlayRoute>,
    appState: MutableState<AppState>,
    deletedId: String
) {
    // The selection is read only after this fetch, so a change made while it ran is kept.
    val conversations = repository.getConversationsAsync(drawerAssistantId)
    when (currentMainRoute) {
        "image_generation" -> {
            var nextId = appState.value.currentImageGenerationConversationId
            if (nextId == deletedId) nextId = null
            // Example: a selected id of c2 with a fetched list of [c1, c3] becomes null here, then
            // c1 on the next line.
            if (nextId != null && conversations.none { it.id == nextId }) nextId = null
            if (nextId == null) nextId = conversations.firstOrNull()?.id
            appState.value = appState.value.copy(
                conversations = conversations,
                currentImageGenerationConversationId = nextId
            )
        }
        "translation" -> {
            var nextId = appState.value.currentTranslationConversationId
            if (nextId == deletedId) nextId = null
            if (nextId != null && conversations.none { it.id == nextId }) nextId = null
            if (nextId == null) nextId = conversations.firstOrNull()?.id
            appState.value = appState.value.copy(
                conversations = conversations,
                currentTranslationConversationId = nextId
            )
        }
        else -> {
            var nextId = appState.value.currentConversationId
            if (nextId == deletedId) nextId = null
            if (nextId != null && conversations.none { it.id == nextId }) nextId = null
            if (nextId == null) nextId = conversations.firstOrNull()?.id
            appState.value = appState.value.copy(
                conversations = conversations,
                currentConversationId = nextId
            )
            // Only this default branch switches the main route to chat; image generation and
            // translation stay on their screens.
            layeredNavigator.navigateMain("chat")
        }
    }
}
