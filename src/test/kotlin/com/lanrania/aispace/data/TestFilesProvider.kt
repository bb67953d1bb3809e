/*
 * Serves files kept in memory through a ContentProvider for tests. add stores an entry and returns
 * a content URI ending in its 1-based position. query, getType and openFile map that last path
 * segment back to the entry. query on a URI without a valid id lists every entry. Writes through
 * the provider change nothing.
 */
package com.lanrania.aispace.data

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

/**
 * For tests: the files a content provider serves (the device's media store, a documents app),
 * added by the test and found by the id at the end of their URI.
 */
class TestFilesProvider : ContentProvider() {
    /**
     * The file's bytes are held in memory; openFile copies them out on demand.
     */
    private class Entry(val name: String, val album: String, val mimeType: String, val bytes: ByteArray)

    /**
     * Position in this list is the id, and entries are never removed, so a returned URI stays
     * valid for the provider's life.
     */
    private val entries = mutableListOf<Entry>()
    /**
     * Set by attachInfo; calling add before the provider is attached throws.
     */
    private lateinit var authority: String

    override fun attachInfo(context: Context?, info: ProviderInfo) {
        authority = info.authority
        super.attachInfo(context, info)
    }

    /** Adds a file; its id is its number, from 1. */
    fun add(name: String, album: String, mimeType: String, bytes: ByteArray): Uri {
        entries += Entry(name, album, mimeType, bytes)
        // After the append, size equals the new entry's id: the third add gives ".../items/3".
        return Uri.parse("content://$authority/items/${entries.size}")
    }

    /**
     * Null when the last segment is not a number or is out of range, e.g. "0", or "9" with three
     * entries.
     */
    private fun entryAt(uri: Uri) = uri.lastPathSegment?.toIntOrNull()?.let { entries.getOrNull(it - 1) }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        MatrixCursor(projection ?: arrayOf(MediaStore.Images.Media._ID, OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            // A URI that names no entry lists them all, in the order they were added.
            val ids = entryAt(uri)?.let { listOf(uri.lastPathSegment!!.toInt()) } ?: (1..entries.size).toList()
            ids.forEach { id ->
                val entry = entries[id - 1]
                // Values follow the cursor's column order; columns the provider does not know get
                // null.
                addRow(columnNames.map { column ->
                    when (column) {
                        MediaStore.Images.Media._ID -> id.toLong()
                        OpenableColumns.DISPLAY_NAME -> entry.name
                        OpenableColumns.SIZE -> entry.bytes.size.toLong()
                        // The album is returned only when the projection asks for it.
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME -> entry.album
                        else -> null
                    }
                })
            }
        }

    /**
     * Null for a URI that names no entry.
     */
    override fun getType(uri: Uri) = entryAt(uri)?.mimeType

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The bytes are written to a temporary file because ParcelFileDescriptor.open needs a
        // File; an unknown URI throws here.
        val file = File.createTempFile("served", null).apply { writeBytes(entryAt(uri)!!.bytes) }
        // Opened read-only whatever mode the caller asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Inserts are ignored and return no URI; delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
