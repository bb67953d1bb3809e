/*
 * Click handler for a file card that flips the item's id in the selected set while in selection
 * mode, and otherwise opens the action menu for the item.
 */
package com.lanrania.aispace.screens.files

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

class ItemClickAction(
    private val selectionMode: Boolean,
    private val isSelected: Boolean,
    private val item: HistoryFileItem,
    private val selectedIdsState: MutableState<Set<String>>,
    private val itemBoundsState: MutableState<Rect?>,
    private val actionMenuState: MutableState<FileActionMenuState?>
) : () -> Unit {
    override fun invoke() {
        if (selectionMode) {
            // The toggle direction uses the isSelected value captured when the handler was built,
            // not a fresh lookup in the set.
            selectedIdsState.value =
                if (isSelected) selectedIdsState.value - item.id else selectedIdsState.value + item.id
        } else {
            // anchorBounds is whatever ItemBoundsCapture last stored, and it is null if no layout
            // pass has reported yet.
            actionMenuState.value = FileActionMenuState(
                item = item,
                anchorBounds = itemBoundsState.value
            )
        }
    }
}
