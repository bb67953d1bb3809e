/*
 * Wraps the background-tap callback in a function object that forwards each call.
 */
package com.lanrania.aispace.screens.chat

internal class BackgroundTapAction(
    private val onBackgroundTap: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onBackgroundTap()
    }
}
