/*
 * Works the same way as SelectConversationAction: it passes the conversation's id to the selection
 * callback on each invocation.
 */
package com.lanrania.aispace.screens.drawer

import com.lanrania.aispace.data.Conversation

internal class SelectConversationActionB(
    private val onConversationSelected: (String) -> Unit,
    private val conversation: Conversation,
) : () -> Unit {
    override fun invoke() {
        onConversationSelected(conversation.id)
    }
}
