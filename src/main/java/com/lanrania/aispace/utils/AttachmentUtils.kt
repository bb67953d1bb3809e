package com.lanrania.aispace.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.text.format.Formatter
import com.lanrania.aispace.R
import com.lanrania.aispace.data.FileAttachment
import java.io.File
import java.util.UUID

/** File attachments: reading a picked file's facts, showing its size, and its text for a prompt. */
object AttachmentUtils {
    private const val MAX_PROMPT_CHARS = 20_000

    /**
     * The picked file's facts. With keepCopy, also a copy of it in the app's storage (its
     * localPath), and null when the URI can't be read.
     */
    fun buildAttachmentFromUri(context: Context, uri: Uri, keepCopy: Boolean = true): FileAttachment? {
        val id = UUID.randomUUID().toString()
        val copy = File(context.cacheDir, "picked/$id").takeIf { keepCopy }?.apply { parentFile?.mkdirs() }
        if (copy != null) {
            runCatching { context.contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } } }
                .onFailure { copy.delete(); return null }
        }
        var name = uri.lastPathSegment.orEmpty()
        var size = 0L
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let { name = cursor.getString(it) ?: name }
                cursor.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }?.let { size = cursor.getLong(it) }
            }
        }
        return FileAttachment(
            id = id,
            uri = uri.toString(),
            displayName = name,
            mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream",
            sizeBytes = size,
            localPath = copy?.path.orEmpty()
        )
    }

    fun formatFileSize(context: Context, sizeBytes: Long): String =
        if (sizeBytes <= 0L) context.getString(R.string.unknown_size) else Formatter.formatShortFileSize(context, sizeBytes)

    /** The attachment's name and, for a text file, its contents, cut at MAX_PROMPT_CHARS. */
    fun buildAttachmentPrompt(context: Context, attachment: FileAttachment): String {
        val header = "[File: ${attachment.displayName} (${attachment.mimeType})]"
        val isText = attachment.mimeType.startsWith("text/") ||
            attachment.mimeType in setOf("application/json", "application/xml", "application/x-yaml")
        if (!isText) return header
        val text = runCatching {
            val uri = Uri.parse(attachment.uri)
            if (uri.scheme == null) File(attachment.uri).readText()
            else context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        }.getOrNull() ?: return header
        return header + "\n" + text.take(MAX_PROMPT_CHARS)
    }
}
