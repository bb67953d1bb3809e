/*
 * Persists a conversation's knowledge-base selection by passing the given list straight to the
 * repository.
 */
package com.lanrania.aispace.screens.chat

import com.lanrania.aispace.data.Repository

internal suspend fun applyKbSelection(
    repository: Repository,
    conversationId: String,
    next: List<String>,
) {
    repository.setConversationKbSelection(conversationId, next)
}
