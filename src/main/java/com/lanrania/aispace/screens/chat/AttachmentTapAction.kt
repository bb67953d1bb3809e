/*
 * Handles a tap on an attachment by running the background-tap callback first and then putting
 * that attachment into the shared selectedAttachment state.
 */
package com.lanrania.aispace.screens.chat

import androidx.compose.runtime.MutableState

import com.lanrania.aispace.data.FileAttachment

internal class AttachmentTapAction(
    private val onBackgroundTap: () -> Unit,
    private val attachment: FileAttachment,
    private val selectedAttachment: MutableState<FileAttachment?>,
) : () -> Unit {
    override fun invoke() {
        onBackgroundTap()
        selectedAttachment.value = attachment
    }
}
