/*
 * Handles a long press on a message by playing long-press haptic feedback and then storing the
 * message in contextMenuMessage.
 */
package com.lanrania.aispace.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.lanrania.aispace.data.Message

internal class MessageLongPressAction(
    private val haptics: HapticFeedback,
    private val message: Message,
    private val contextMenuMessage: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        // Overwrites any message already held, so only the latest long-pressed message is kept.
        contextMenuMessage.value = message
    }
}
