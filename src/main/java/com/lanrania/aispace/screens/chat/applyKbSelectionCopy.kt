/*
 * Stores the given knowledge-base selection for one conversation through the repository, with no
 * changes.
 */
package com.lanrania.aispace.screens.chat

import com.lanrania.aispace.data.Repository

internal suspend fun applyKbSelectionCopy(
    repository: Repository,
    conversationId: String,
    next: List<String>,
) {
    repository.setConversationKbSelection(conversationId, next)
}
