/*
 * Scrolls a lazy list to the current conversation by finding its id in the pinned list, then in
 * the unpinned list, and turning that position into an index in the whole list.
 */
package com.lanrania.aispace.screens.drawer

import androidx.compose.foundation.lazy.LazyListState
import com.lanrania.aispace.data.Conversation

internal class ScrollToCurrentConversation(
    private val currentConversationId: String?,
    private val pinnedList: List<Pair<Int, Conversation>>,
    private val unpinnedList: List<Pair<Int, Conversation>>,
    private val listState: LazyListState,
) {
    suspend fun invoke() {
        // With no current id, it returns without searching or scrolling.
        val currentId = currentConversationId ?: return
        val pinnedIndex = pinnedList.indexOfFirst { it.second.id == currentId }
        val unpinnedIndex = unpinnedList.indexOfFirst { it.second.id == currentId }

        // Translate the position within its section into the item index of the whole list
        val targetIndex = when {
            // A pinned match wins; with 3 pinned entries, pinned index 0 becomes 1 and unpinned
            // index 1 becomes 3 + 2 + 1 = 6.
            pinnedIndex >= 0 && pinnedList.isNotEmpty() -> pinnedIndex + 1
            pinnedIndex >= 0 -> pinnedIndex
            unpinnedIndex >= 0 && pinnedList.isNotEmpty() -> pinnedList.size + 2 + unpinnedIndex
            unpinnedIndex >= 0 -> unpinnedIndex
            else -> -1
        }
        // An id found in neither list yields -1, so no scroll happens, and exceptions from the
        // scroll are caught and ignored.
        if (targetIndex >= 0) {
            try {
                listState.animateScrollToItem(targetIndex)
            } catch (_: Exception) {
            }
        }
    }
}
