/*
 * Updates the stick-to-bottom flag only for user scrolls and skips it during programmatic
 * scrolling.
 */
package com.lanrania.aispace.screens.chat

internal fun updateStickToBottom(
    isProgrammaticScroll: Boolean,
    shouldStickToBottom: Boolean,
    setShouldStickToBottom: (Boolean) -> Unit
) {
    if (!isProgrammaticScroll) {
        setShouldStickToBottom(shouldStickToBottom)
    }
}
