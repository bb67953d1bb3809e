/*
 * Opens one conversation's context menu: it places the menu using the bounds RecordPositionAction
 * stored under that conversation's id, then selects the conversation and sets the show flag to
 * true.
 */
package com.lanrania.aispace.screens.drawer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntOffset
import com.lanrania.aispace.data.Conversation

internal class OpenContextMenuAction(
    private val conversationPositions: SnapshotStateMap<String, Pair<Offset, Size>>,
    private val conversation: Conversation,
    private val contextMenuOffset: MutableState<IntOffset>,
    private val selectedConversation: MutableState<Conversation?>,
    private val showContextMenu: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Example: stored offset (40.7, 400) and height 120 give IntOffset(40, 365), because 400 + 120
     * - 155 = 365 and toInt truncates 40.7 toward zero.
     */
    override fun invoke() {
        // Anchor the menu near the bottom edge of the recorded item bounds
        conversationPositions[conversation.id]?.let { (offset, size) ->
            setContextMenuOffset(contextMenuOffset, IntOffset(offset.x.toInt(), (offset.y + size.height - 155).toInt()))
        }
        // These steps run even when no bounds are stored, and the offset state then keeps its
        // earlier value.
        setSelectedConversation(selectedConversation, conversation)
        setShowContextMenu(showContextMenu, true)
    }
}
