package com.lanrania.aispace.utils

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.File

/** Image references as models take them: remote and data URLs as they are, local files inlined. */
object ImageUtils {
    fun prepareImageUrl(context: Context, uri: String): String? =
        if (uri.startsWith("http") || uri.startsWith("data:")) uri else convertImageToDataUrl(context, uri)

    /** A local file path or content/file URI as a base64 data URL; null when it cannot be read. */
    fun convertImageToDataUrl(context: Context, uri: String): String? = runCatching {
        val parsed = Uri.parse(uri)
        val bytes = if (parsed.scheme == null) {
            File(uri).readBytes()
        } else {
            context.contentResolver.openInputStream(parsed)?.use { it.readBytes() } ?: return null
        }
        val mime = context.contentResolver.getType(parsed) ?: mimeFromBytes(bytes)
        "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }.getOrNull()

    private fun mimeFromBytes(bytes: ByteArray): String = when {
        bytes.size > 3 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "image/png"
        bytes.size > 3 && bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte() -> "image/gif"
        bytes.size > 11 && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
        else -> "image/jpeg"
    }
}
