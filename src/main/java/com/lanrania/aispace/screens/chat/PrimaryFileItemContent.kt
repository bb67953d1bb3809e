/*
 * Draws the chip for the attachment at a list index, handing FileStatusChip the picker callback
 * and a removal action bound to that attachment.
 */
package com.lanrania.aispace.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanrania.aispace.data.FileAttachment

class PrimaryFileItemContent(
    private val items: List<FileAttachment>,
    private val onOpenFilePicker: () -> Unit,
    private val onSelectedFileAttachmentsChange: (List<FileAttachment>) -> Unit,
    private val selectedFileAttachments: List<FileAttachment>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val attachment = items[index]

        // Keyed on the callback, the selection and the attachment, so a changed selection builds a
        // fresh action and removal never filters an old list; otherwise the same instance is
        // reused across recompositions.
        val onRemoveFileAttachment = remember(
            onSelectedFileAttachmentsChange,
            selectedFileAttachments,
            attachment
        ) {
            RemoveFileAttachmentAction(
                onSelectedFileAttachmentsChange = onSelectedFileAttachmentsChange,
                selectedFileAttachments = selectedFileAttachments,
                attachment = attachment
            )
        }

        FileStatusChip(
            attachment = attachment,
            onOpenFilePicker = onOpenFilePicker,
            onRemoveFileAttachment = onRemoveFileAttachment
        )
    }
}
