/*
 * Row model for the files history list, linking a file to its conversation and message; size, MIME
 * type, image URI and attachment may be null.
 */
package com.lanrania.aispace.screens.files

import com.lanrania.aispace.data.FileAttachment

data class HistoryFileItem(
    val id: String,
    val displayName: String,
    val category: FileCategory,
    val sizeBytes: Long?,
    val timestamp: Long,
    val conversationTitle: String,
    val conversationId: String,
    val messageId: String,
    val mimeType: String?,
    val imageUri: String? = null,
    val attachment: FileAttachment? = null
)
