/*
 * Passes only the bound conversation's id to the selection callback, once for each invocation.
 */
package com.lanrania.aispace.screens.drawer

import com.lanrania.aispace.data.Conversation

internal class SelectConversationAction(
    private val onConversationSelected: (String) -> Unit,
    private val conversation: Conversation,
) : () -> Unit {
    override fun invoke() {
        onConversationSelected(conversation.id)
    }
}
