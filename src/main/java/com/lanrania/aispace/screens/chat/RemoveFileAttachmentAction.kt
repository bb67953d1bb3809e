/*
 * Publishes the current selection minus every attachment that shares the bound attachment's id.
 */
package com.lanrania.aispace.screens.chat

import com.lanrania.aispace.data.FileAttachment

internal class RemoveFileAttachmentAction(
    private val onSelectedFileAttachmentsChange: (List<FileAttachment>) -> Unit,
    private val selectedFileAttachments: List<FileAttachment>,
    private val attachment: FileAttachment
) : () -> Unit {
    override fun invoke() {
        // Matching by id removes all duplicates: ids [a, b, a] minus a gives [b].
        onSelectedFileAttachmentsChange(
            selectedFileAttachments.filterNot { it.id == attachment.id }
        )
    }
}
