/*
 * Clears a conversation's knowledge-base selection by saving an empty list through the repository.
 */
package com.lanrania.aispace.screens.chat

import com.lanrania.aispace.data.Repository

internal suspend fun clearConversationKbSelection(repository: Repository, conversationId: String) {
    repository.setConversationKbSelection(conversationId, emptyList())
}
