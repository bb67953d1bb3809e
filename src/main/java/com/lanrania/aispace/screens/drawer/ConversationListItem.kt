/*
 * Renders one row of a lazy conversation list by implementing a composable function type that
 * takes the item scope and a position in `items`. Each entry in `items` pairs a conversation with
 * its own index, and that index, not the list position, is compared with `selectedIndex`. The
 * row's click, long-press and bounds callbacks are action objects cached with `remember`. The
 * bounds and long-press actions share the `conversationPositions` map, and the long-press action
 * also gets the menu offset, selected-conversation and menu-visibility states.
 */
package com.lanrania.aispace.screens.drawer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.lanrania.aispace.data.Conversation

private class ConversationListItem(
    private val items: List<Pair<Int, Conversation>>,
    private val selectedIndex: Int,
    private val onConversationSelected: (String) -> Unit,
    private val conversationPositions: SnapshotStateMap<String, Pair<Offset, Size>>,
    private val contextMenuOffset: MutableState<IntOffset>,
    private val selectedConversation: MutableState<Conversation?>,
    private val showContextMenu: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // `index` is the position in the lazy list; out-of-range values throw from the list
        // lookup.
        val (conversationIndex, conversation) = items[index]
        // The `>= 0` check keeps a negative `selectedIndex` from selecting anything. For example,
        // selectedIndex 3 with pair (3, c) is selected, but -1 never is.
        val isSelected = selectedIndex >= 0 && selectedIndex == conversationIndex
        ConversationRow(
            conversation = conversation,
            selected = isSelected,
            icon = Icons.Outlined.PushPin,
            iconSize = 20.dp,
            onClick = remember(onConversationSelected, conversation) {
                SelectConversationAction(onConversationSelected, conversation)
            },
            onLongClick = remember(conversation) {
                OpenContextMenuAction(
                    conversationPositions, conversation,
                    contextMenuOffset, selectedConversation, showContextMenu
                )
            },
            onBoundsChanged = remember(conversation) {
                RecordPositionAction(conversationPositions, conversation)
            }
        )
    }
}
