/*
 * Keeps the chat list pinned to the bottom when overlay content changes. A signature string
 * detects each change, and the previous near-bottom flag is remembered between calls.
 */
package com.lanrania.aispace.screens.chat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun syncOverlayScroll(
    overlaySummary: Pair<Boolean, String>,
    lastOverlaySignature: String,
    setLastOverlaySignature: (String) -> Unit,
    lastNearBottom: Boolean,
    setLastNearBottom: (Boolean) -> Unit,
    autoScrollEnabled: Boolean,
    listState: LazyListState,
    setIsProgrammaticScroll: (Boolean) -> Unit
) {
    val isNearBottom = overlaySummary.first
    val summarySignature = overlaySummary.second
    if (summarySignature != lastOverlaySignature) {
        // Follow overlay changes only if the list was at the bottom before
        if (autoScrollEnabled && lastNearBottom) {
            scrollToBottom(listState, setIsProgrammaticScroll, animate = true)
        }
        setLastOverlaySignature(summarySignature)
    }
    // This is stored after the check, so the next change is judged by this call's position.
    setLastNearBottom(isNearBottom)
}
