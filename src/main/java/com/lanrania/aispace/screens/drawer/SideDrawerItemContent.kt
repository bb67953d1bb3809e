/*
 * Renders one conversation row of the side drawer's lazy list. The list calls invoke with a
 * position, which picks out a (selectable index, conversation) pair and works out whether that row
 * is selected. It then hands ConversationRow three remembered callbacks. These callbacks share the
 * position map and the three context-menu states given to the constructor.
 */
package com.lanrania.aispace.screens.drawer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.lanrania.aispace.data.Conversation

/**
 * 侧边抽屉会话列表中单条会话行的内容渲染，用于 LazyColumn items。
 */
internal class SideDrawerItemContent(
    private val items: List<Pair<Int, Conversation>>,
    private val selectedIndex: Int,
    private val onConversationSelected: (String) -> Unit,
    private val conversationPositions: SnapshotStateMap<String, Pair<Offset, Size>>,
    private val contextMenuOffsetDelegate: MutableState<IntOffset>,
    private val selectedConversationDelegate: MutableState<Conversation?>,
    private val showContextMenuDelegate: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index is the lazy-list position and must lie within items; the pair's first value is a
        // separate index that is compared against selectedIndex.
        val (selectableIndex, conversation) = items[index]
        // A negative selectedIndex selects nothing: with selectedIndex = -1 and a pair whose first
        // value is also -1, the first check fails and the row stays unselected.
        val isSelected = selectedIndex >= 0 && selectedIndex == selectableIndex
        // Remembered on both the handler and the conversation, so recompositions pass the same
        // click object to ConversationRow until either one changes.
        val rowSelectAction = remember(onConversationSelected, conversation) {
            SelectConversationActionB(
                onConversationSelected = onConversationSelected,
                conversation = conversation,
            )
        }
        // Keyed only on conversation; it wraps the map and the three states this instance was
        // built with.
        val rowContextMenuAction = remember(conversation) {
            OpenContextMenuActionB(
                conversationPositions = conversationPositions,
                conversation = conversation,
                contextMenuOffset = contextMenuOffsetDelegate,
                selectedConversation = selectedConversationDelegate,
                showContextMenu = showContextMenuDelegate,
            )
        }
        // Shares the conversationPositions map that the long-click action is also given.
        val positionCallback = remember(conversation) {
            RecordPositionActionB(
                conversationPositions = conversationPositions,
                conversation = conversation,
            )
        }
        ConversationRow(
            conversation = conversation,
            selected = isSelected,
            icon = Icons.Outlined.ChatBubbleOutline,
            iconSize = 20.dp,
            onClick = rowSelectAction,
            onLongClick = rowContextMenuAction,
            onBoundsChanged = positionCallback,
        )
    }
}
