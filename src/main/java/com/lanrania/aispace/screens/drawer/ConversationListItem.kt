package com.lanrania.aispace.screens.drawer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.lanrania.aispace.data.Conversation

/**
 * Draws one lazy-list row. Each pair holds the conversation's own index, and selection compares
 * that index, not the row position.
 */
private class ConversationListItem(
    private val items: List<Pair<Int, Conversation>>,
    private val selectedIndex: Int,
    private val onConversationSelected: (String) -> Unit,
    private val conversationPositions: SnapshotStateMap<String, Pair<Float, Float>>,
    private val contextMenuOffset: MutableState<Offset?>,
    private val selectedConversation: MutableState<Conversation?>,
    private val showContextMenu: MutableState<Boolean>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val (conversationIndex, conversation) = items[index]
        // A negative selectedIndex selects no row, even if conversationIndex is also negative.
        val isSelected = selectedIndex >= 0 && selectedIndex == conversationIndex
        ConversationRow(
            conversation = conversation,
            isSelected = isSelected,
            pinIcon = Icons.Outlined.PushPin,
            pinIconSize = 20.dp,
            onClick = remember(onConversationSelected, conversation) {
                selectConversation(onConversationSelected, conversation)
            },
            onLongPress = remember(conversation) {
                openContextMenu(
                    conversationPositions, conversation,
                    contextMenuOffset, selectedConversation, showContextMenu
                )
            },
            onPositioned = remember(conversation) {
                updatePosition(conversationPositions, conversation)
            }
        )
    }
}
