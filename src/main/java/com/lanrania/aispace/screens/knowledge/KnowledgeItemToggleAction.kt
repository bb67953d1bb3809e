/*
 * Callback that toggles an item's id in selectedIds, but only while the captured selection mode is
 * on.
 */
package com.lanrania.aispace.screens.knowledge

import androidx.compose.runtime.MutableState

internal class KnowledgeItemToggleAction(
    private val selectionMode: Boolean,
    private val item: KnowledgeItem,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // selectionMode is captured when the object is built, so later mode changes need a new
        // instance; outside selection mode invoking it is a no-op.
        if (selectionMode) {
            toggleSelection(selectedIds, item.id)
        }
    }
}
