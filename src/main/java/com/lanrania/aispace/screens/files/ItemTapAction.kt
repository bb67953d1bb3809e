/*
 * Tap handler that toggles the item's selection in selection mode, and otherwise passes the item
 * and context to openItem.
 */
package com.lanrania.aispace.screens.files

import android.content.Context

import androidx.compose.runtime.MutableState

class ItemTapAction(
    private val selectionMode: Boolean,
    private val isSelected: Boolean,
    private val item: HistoryFileItem,
    private val context: Context,
    private val selectedIdsState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        if (selectionMode) {
            // The direction comes from the constructor's isSelected: true removes item.id, false
            // adds it.
            selectedIdsState.value =
                if (isSelected) selectedIdsState.value - item.id else selectedIdsState.value + item.id
        } else {
            openItem(context, item)
        }
    }
}
