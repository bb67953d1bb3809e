/*
 * Turns a tap on a knowledge item into a no-argument callback whose effect depends on the
 * selection mode fixed at construction.
 */
package com.lanrania.aispace.screens.knowledge

import androidx.compose.runtime.MutableState

internal class KnowledgeItemClickAction(
    private val selectionMode: Boolean,
    private val item: KnowledgeItem,
    private val selectedIds: MutableState<Set<String>>,
    private val actionTargetItem: MutableState<KnowledgeItem?>,
) : () -> Unit {
    override fun invoke() {
        // In selection mode the tap toggles the item's id in selectedIds; otherwise it makes the
        // item the actionTargetItem.
        if (selectionMode) {
            toggleSelection(selectedIds, item.id)
        } else {
            selectActionTarget(actionTargetItem, item)
        }
    }
}
