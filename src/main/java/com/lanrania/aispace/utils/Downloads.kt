package com.lanrania.aispace.utils

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.InputStream

/**
 * Writes the stream to a new file in Downloads (the app's own Downloads folder before Android
 * 10); false when it cannot be written. The stream is closed.
 */
fun saveToDownloads(context: Context, name: String, mimeType: String, input: InputStream): Boolean = input.use {
    runCatching {
        val output = if (Build.VERSION.SDK_INT >= 29) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, mimeType)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            context.contentResolver.openOutputStream(context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!)!!
        } else {
            File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name).outputStream()
        }
        output.use { out -> input.copyTo(out) }
    }.isSuccess
}
