package com.lanrania.aispace.data

data class FileAttachment(
    val id: String = "",
    val uri: String = "",
    val displayName: String = "",
    val mimeType: String = "",
    val sizeBytes: Long = 0L
) {
    val isImage: Boolean get() = mimeType.startsWith("image/")
}
