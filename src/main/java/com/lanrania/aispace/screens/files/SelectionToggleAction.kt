/*
 * Checkbox callback that flips the item's id in the selected set based on the isSelected value
 * captured at construction: true removes it, false adds it.
 */
package com.lanrania.aispace.screens.files

import androidx.compose.runtime.MutableState

class SelectionToggleAction(
    private val isSelected: Boolean,
    private val item: HistoryFileItem,
    private val selectedIdsState: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selectedIdsState.value =
            if (isSelected) selectedIdsState.value - item.id else selectedIdsState.value + item.id
    }
}
