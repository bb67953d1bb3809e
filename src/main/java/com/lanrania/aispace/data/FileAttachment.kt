package com.lanrania.aispace.data

data class FileAttachment(
    val id: String = "",
    val uri: String = "",
    val displayName: String = "",
    val mimeType: String = "",
    val sizeBytes: Long = 0L,
    /** The copy of the file that the app kept in its storage when it was picked; empty when none. */
    val localPath: String = ""
) {
    val isImage: Boolean get() = mimeType.startsWith("image/")
}
