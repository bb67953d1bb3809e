/*
 * Turns a ChatViewEvent into feedback on screen: a Toast event shows its message as a long Android
 * toast.
 */
package com.lanrania.aispace.screens.chat

import android.content.Context
import android.widget.Toast

import com.lanrania.aispace.viewmodel.ChatViewEvent

internal suspend fun handleChatEvent(event: ChatViewEvent, context: Context) {
    when (event) {
        is ChatViewEvent.Toast -> Toast.makeText(context, event.message, Toast.LENGTH_LONG).show()
    }
}
