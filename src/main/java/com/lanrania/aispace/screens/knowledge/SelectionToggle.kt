/*
 * Turns a Boolean change callback into a toggleSelection call on this item's id.
 */
package com.lanrania.aispace.screens.knowledge

import androidx.compose.runtime.MutableState

internal class SelectionToggle(
    private val item: KnowledgeItem,
    private val selectedIds: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // The received value is never read, so the result depends only on toggleSelection and the
        // current set.
        toggleSelection(selectedIds, item.id)
    }
}
