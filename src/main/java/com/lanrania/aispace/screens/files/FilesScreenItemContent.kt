/*
 * Renders one row of the files list as a full-width card, with the selection set and action-menu
 * state shared from the screen. Each call looks up the item by index and checks whether its id is
 * in the selected set. It also keeps the card's last bounds, which ItemBoundsCapture updates on
 * layout. Those bounds go to the long-press action so a menu can be placed at the card.
 */
package com.lanrania.aispace.screens.files

import android.content.Context
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import com.lanrania.aispace.data.Repository

internal class FilesScreenItemContent(
    private val items: List<HistoryFileItem>,
    private val selectionMode: Boolean,
    private val context: Context,
    private val selectedIds: MutableState<Set<String>>,
    private val actionMenuState: MutableState<FileActionMenuState?>,
    private val repository: Repository
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Indexing throws if i is outside items, so the caller must pass indices within this list.
        val item = items[i]
        // Selection is by id, so items sharing an id would show as selected together.
        val isSelected = item.id in selectedIds.value
        // Last known bounds of the card, used to anchor the action menu
        val bounds = remember(item.id) { mutableStateOf<Rect?>(Rect.Zero) }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned(remember(bounds) { ItemBoundsCapture(bounds) })
                .combinedClickable(
                    onLongClick = remember(selectionMode, isSelected, item, bounds) {
                        ItemClickAction(selectionMode, isSelected, item, selectedIds, bounds, actionMenuState)
                    },
                    onClick = remember(selectionMode, isSelected, item, context) {
                        ItemTapAction(selectionMode, isSelected, item, context, selectedIds)
                    }
                ),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            FileItemContent(selectionMode, isSelected, item, repository, selectedIds, context)
        }
    }
}
