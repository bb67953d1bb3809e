/*
 * Turns picked content URIs into pending imports and passes them, with the screen's state holders,
 * to processPendingFiles. For each URI it tries to keep a persistent read grant, builds an
 * attachment from it, and records the URI string plus a hash that computeFileMd5 derives from the
 * attachment's local path. URIs that yield no attachment are dropped, so the batch can be shorter
 * than the input.
 */
package com.lanrania.aispace.screens.knowledge

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.lanrania.aispace.data.KnowledgeBaseDto
import com.lanrania.aispace.data.KnowledgeCategory
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.utils.AttachmentUtils

suspend fun importPickedFiles(
    uris: List<Uri>,
    repository: Repository,
    context: Context,
    kb: androidx.compose.runtime.MutableState<KnowledgeBaseDto>,
    selectedCategory: androidx.compose.runtime.MutableState<KnowledgeCategory>,
    items: androidx.compose.runtime.MutableState<List<KnowledgeItem>>,
    isIndexing: androidx.compose.runtime.MutableState<Boolean>,
    batchStatusText: androidx.compose.runtime.MutableState<String?>,
    fileNameConflict: androidx.compose.runtime.MutableState<FileNameConflict?>,
    gson: com.google.gson.Gson,
    indexingLabel: androidx.compose.runtime.MutableState<String>,
) {
    val pendingFiles = uris.mapNotNull { pickedUri ->
        // Failure to persist the permission is ignored
        runCatching {
            repository.context.contentResolver.takePersistableUriPermission(
                pickedUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }

        // Returning null drops only this URI. A grant taken above is kept.
        val attachment = AttachmentUtils.buildAttachmentFromUri(repository.context, pickedUri)
            ?: return@mapNotNull null

        PendingFileImport(
            attachment = attachment,
            sourceUri = pickedUri.toString(),
            contentHash = computeFileMd5(attachment.localPath)
        )
    }

    // This still runs when every URI was dropped, with an empty list.
    processPendingFiles(
        context, repository, kb, selectedCategory, items, isIndexing,
        batchStatusText, fileNameConflict, gson, indexingLabel, pendingFiles
    )
}
