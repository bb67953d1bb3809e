/*
 * Saves the latest offset and size of one conversation in a shared map keyed by its id, which
 * OpenContextMenuAction later reads to place its menu.
 */
package com.lanrania.aispace.screens.drawer

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.lanrania.aispace.data.Conversation

internal class RecordPositionAction(
    private val conversationPositions: SnapshotStateMap<String, Pair<Offset, Size>>,
    private val conversation: Conversation,
) : (Offset, Size) -> Unit {
    override fun invoke(offset: Offset, size: Size) {
        // Each call replaces any earlier entry for the same id.
        conversationPositions[conversation.id] = Pair(offset, size)
    }
}
