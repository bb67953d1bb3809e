package com.lanrania.aispace.data

import android.net.Uri

data class FileAttachment(
    val id: String = "",
    val uri: String = "",
    val displayName: String = "",
    val mimeType: String = "",
    val sizeBytes: Long = 0L
) {
    val isImage: Boolean get() = mimeType.startsWith("image/")

    /** The file's path when it lies on the device's file system (a file URI or a path); else empty. */
    val localPath: String
        get() = Uri.parse(uri).takeIf { it.scheme == null || it.scheme == "file" }?.path.orEmpty()
}
