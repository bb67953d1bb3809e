/*
 * Works the same way as RecordPositionAction: it saves this conversation's latest offset and size
 * under its id in the shared map.
 */
package com.lanrania.aispace.screens.drawer

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.lanrania.aispace.data.Conversation

internal class RecordPositionActionB(
    private val conversationPositions: SnapshotStateMap<String, Pair<Offset, Size>>,
    private val conversation: Conversation,
) : (Offset, Size) -> Unit {
    override fun invoke(offset: Offset, size: Size) {
        // A repeated call overwrites the earlier entry.
        conversationPositions[conversation.id] = Pair(offset, size)
    }
}
