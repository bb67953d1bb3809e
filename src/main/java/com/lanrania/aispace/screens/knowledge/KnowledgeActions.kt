/*
 * Actions behind the knowledge base page. They read and write the page's Compose states, which are
 * passed in as MutableState, call the Repository and show toasts. processPendingFiles walks the
 * picked files and checks each against the base's Files items. A matching content hash skips the
 * file; a matching title stops the batch with a FileNameConflict. Otherwise it hands the file to
 * importKnowledgeFile, which copies it into app storage, hashes the copy with computeFileMd5,
 * upserts the item and rebuilds its index. Reindex, delete and import end by reloading the list
 * through loadItems, and their progress states are reset in finally blocks, so the progress UI
 * clears even when a step throws.
 */
package com.lanrania.aispace.screens.knowledge

import android.content.Context
import android.net.Uri
import android.text.format.DateUtils
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.StickyNote2
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lanrania.aispace.R
import com.lanrania.aispace.components.model.ModelRequirementIssue
import com.lanrania.aispace.data.KnowledgeBaseDto
import com.lanrania.aispace.data.KnowledgeCategory
import com.lanrania.aispace.data.KnowledgeIndexJobDto
import com.lanrania.aispace.data.KnowledgeItemStatus
import com.lanrania.aispace.data.KnowledgeItemUpsert
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.utils.saveToDownloads
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest

internal fun setIndexing(indexing: MutableState<Boolean>, value: Boolean) {
    indexing.value = value
}

internal fun setIndexingLabel(indexingLabel: MutableState<String>, value: String) {
    indexingLabel.value = value
}

internal fun readKnowledgeBase(kb: MutableState<KnowledgeBaseDto>): KnowledgeBaseDto = kb.value

internal fun readSelectedCategory(selectedCategory: MutableState<KnowledgeCategory>): KnowledgeCategory = selectedCategory.value

internal fun readDescription(description: MutableState<String>): String = description.value

internal fun readModelRef(modelRef: MutableState<String>): String = modelRef.value

/**
 * The set is replaced rather than changed in place, so Compose sees a new value. With {a, b},
 * toggling b gives {a} and toggling c gives {a, b, c}.
 */
internal fun toggleSelection(selectedIds: MutableState<Set<String>>, id: String) {
    selectedIds.value = if (id in selectedIds.value) selectedIds.value - id else selectedIds.value + id
}

internal fun selectActionTarget(actionTargetItem: MutableState<KnowledgeItem?>, item: KnowledgeItem) {
    actionTargetItem.value = item
}

/** The MD5 of a file on the device, in hex; null when there is no such file. */
internal fun computeFileMd5(localPath: String): String? = runCatching {
    // The file is read in 8192-byte chunks, so a large file is never held in memory whole. Any
    // failure to open or read it ends in null through runCatching.
    val digest = MessageDigest.getInstance("MD5")
    File(localPath).inputStream().use { input ->
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            // A negative count marks the end of the stream.
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Each of the 16 digest bytes becomes two lowercase hex digits, negative bytes included, so
    // the result is always 32 characters long.
    digest.digest().joinToString("") { "%02x".format(it) }
}.getOrNull()

/** A base's items of one category, as the list shows them. */
internal suspend fun loadItems(repository: Repository, kbId: String, category: KnowledgeCategory): List<KnowledgeItem> {
    val context = repository.context
    // Each stored item becomes a display row whose meta line joins its status text, chunk count
    // and relative update time.
    return repository.listKnowledgeItems(kbId, category).map { item ->
        val status = context.getString(
            when (item.status) {
                KnowledgeItemStatus.Ready -> R.string.knowledge_status_ready
                KnowledgeItemStatus.Failed -> R.string.knowledge_status_failed
                else -> R.string.knowledge_status_pending
            }
        )
        // The time is relative to the moment of loading, with a minute as the smallest unit. The
        // text is fixed at load time and only changes on the next reload.
        val updated = DateUtils.getRelativeTimeSpanString(item.updatedAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        KnowledgeItem(
            id = item.id,
            title = item.title,
            meta = context.getString(R.string.knowledge_meta, status, item.chunkCount, updated),
            metaJson = item.metaJson,
            category = item.category,
            status = item.status,
            sourceUri = item.sourceUri,
            mimeType = item.mimeType,
            icon = when (item.category) {
                KnowledgeCategory.Files -> Icons.AutoMirrored.Outlined.InsertDriveFile
                KnowledgeCategory.Notes -> Icons.Outlined.StickyNote2
                KnowledgeCategory.Urls -> Icons.Outlined.Link
                KnowledgeCategory.Websites -> Icons.Outlined.Language
                KnowledgeCategory.Folders -> Icons.Outlined.Folder
            },
            canRetry = item.status == KnowledgeItemStatus.Failed
        )
    }
}

/** Whether the base's embedding model can be used; if not, the issue to show is set. */
internal fun ensureKnowledgeModelReady(
    repository: Repository,
    kb: MutableState<KnowledgeBaseDto>,
    modelRequirementIssue: MutableState<ModelRequirementIssue?>
): Boolean {
    val ref = kb.value.embeddingModelRef
    // A blank ref means no model was chosen. A ref the repository cannot describe is reported as a
    // missing key for the part before the first '/': "prov/model-a" gives "prov", and a ref with
    // no '/' passes through whole.
    val issue = when {
        ref.isBlank() -> ModelRequirementIssue.MissingModel
        repository.embeddingModelInfo(ref) == null -> ModelRequirementIssue.MissingApiKey(ref.substringBefore('/'))
        else -> null
    }
    // The issue is written even when it is null, so a passing check clears an earlier issue and
    // closes its dialog.
    modelRequirementIssue.value = issue
    return issue == null
}

/** Indexes the targets again, one by one, leaving out those whose indexing is running already. */
internal suspend fun reindexKnowledgeItems(
    context: Context,
    repository: Repository,
    kb: MutableState<KnowledgeBaseDto>,
    modelRequirementIssue: MutableState<ModelRequirementIssue?>,
    jobs: State<List<KnowledgeIndexJobDto>>,
    isIndexing: MutableState<Boolean>,
    batchStatusText: MutableState<String?>,
    indexingLabel: MutableState<String>,
    selectedIds: MutableState<Set<String>>,
    selectedCategory: MutableState<KnowledgeCategory>,
    items: MutableState<List<KnowledgeItem>>,
    targets: List<KnowledgeItem>,
) {
    // Nothing runs when the model check fails; the check has already set the issue that opens the
    // requirement dialog.
    if (!ensureKnowledgeModelReady(repository, kb, modelRequirementIssue)) return
    // Any item with an entry in jobs counts as busy. For example, 5 targets with 2 busy toast a
    // skip count of 2 and run the other 3.
    val busy = jobs.value.map { it.itemId }.toSet()
    val runnable = targets.filterNot { it.id in busy }
    if (runnable.size < targets.size) {
        Toast.makeText(context, context.getString(R.string.knowledge_reindex_skipped_busy_count, targets.size - runnable.size), Toast.LENGTH_SHORT).show()
    }
    if (runnable.isEmpty()) return
    // The flag is set only once there is work, so the early returns above never leave it on.
    isIndexing.value = true
    try {
        var failure: String? = null
        runnable.forEachIndexed { index, item ->
            batchStatusText.value = context.getString(R.string.knowledge_batch_reindexing, index + 1, runnable.size)
            indexingLabel.value = context.getString(R.string.knowledge_indexing_item, item.title)
            // A failed item does not stop the batch. failure keeps only the last failing message,
            // so the final toast names only that one.
            repository.rebuildKnowledgeItemIndex(item.id).takeUnless { it.success }?.let { failure = it.message }
        }
        val message = failure?.let { context.getString(R.string.knowledge_index_failed, it) }
            ?: context.getString(R.string.knowledge_index_completed)
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        // The selection is cleared and the list reloaded only after the loop completes. If a step
        // throws, finally still resets the progress states, but the selection stays.
        selectedIds.value = emptySet()
        items.value = loadItems(repository, kb.value.id, selectedCategory.value)
    } finally {
        isIndexing.value = false
        batchStatusText.value = null
        // The label goes back to the generic indexing text that the page starts with.
        indexingLabel.value = context.getString(R.string.knowledge_indexing)
    }
}

internal suspend fun deleteKnowledgeItems(
    repository: Repository,
    selectedIds: MutableState<Set<String>>,
    kb: MutableState<KnowledgeBaseDto>,
    selectedCategory: MutableState<KnowledgeCategory>,
    items: MutableState<List<KnowledgeItem>>,
    targets: List<KnowledgeItem>,
) {
    // The ids are collected once and used both for deleting and for trimming the selection.
    val ids = targets.map { it.id }
    repository.deleteKnowledgeItems(ids)
    // Only the deleted ids leave the selection, so other selected items stay selected.
    selectedIds.value = selectedIds.value - ids.toSet()
    // The reload makes the deleted rows disappear from the list.
    items.value = loadItems(repository, kb.value.id, selectedCategory.value)
}

/**
 * Saves the items' content to Downloads: a file as it was imported, a note as text; links have
 * nothing to save.
 */
internal suspend fun downloadKnowledgeItems(context: Context, selectedIds: MutableState<Set<String>>, targets: List<KnowledgeItem>) {
    // Opening streams and saving run on the IO dispatcher. saved counts the items whose save
    // returned true.
    val saved = withContext(Dispatchers.IO) {
        targets.count { item ->
            when (item.category) {
                // A URI that cannot be opened counts as not saved instead of throwing. A missing
                // MIME type falls back to application/octet-stream.
                KnowledgeCategory.Files -> runCatching { context.contentResolver.openInputStream(Uri.parse(item.sourceUri)) }.getOrNull()
                    ?.let { saveToDownloads(context, item.title, item.mimeType ?: "application/octet-stream", it) } == true
                // A note saves its JSON "content" field as a .txt file named after its title; a
                // note with unreadable content counts as not saved.
                KnowledgeCategory.Notes -> noteContent(item.metaJson)?.let {
                    saveToDownloads(context, item.title + ".txt", "text/plain", it.byteInputStream())
                } == true
                else -> false
            }
        }
    }
    // With 3 targets, 3 saved gives the saved message, 0 gives unavailable, and 2 gives the
    // partial message with 2 of 3. An empty target list matches the first branch, because 0 equals
    // its size.
    val message = when (saved) {
        targets.size -> context.getString(R.string.file_saved_to_downloads)
        0 -> context.getString(R.string.knowledge_download_unavailable)
        else -> context.getString(R.string.knowledge_download_partial, saved, targets.size)
    }
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    selectedIds.value = emptySet()
}

/**
 * Any parse or type failure gives null rather than an exception, whether the text is not a JSON
 * object or its content cannot be read as a string.
 */
internal fun noteContent(metaJson: String): String? =
    runCatching { JsonParser.parseString(metaJson).asJsonObject.get("content")?.asString }.getOrNull()

/**
 * Imports the pending files one by one. A file whose content a file of the base already has is
 * skipped; one whose name another file has stops the batch at a FileNameConflict, which carries
 * the files still to come.
 */
internal suspend fun processPendingFiles(
    context: Context,
    repository: Repository,
    kb: MutableState<KnowledgeBaseDto>,
    selectedCategory: MutableState<KnowledgeCategory>,
    items: MutableState<List<KnowledgeItem>>,
    isIndexing: MutableState<Boolean>,
    batchStatus: MutableState<String?>,
    fileNameConflict: MutableState<FileNameConflict?>,
    gson: Gson,
    indexingLabel: MutableState<String>,
    pendingFiles: List<PendingFileImport>,
) {
    // The outer finally clears the batch status and reloads the list however the loop ends: when
    // it finishes, returns at a conflict or throws.
    try {
        pendingFiles.forEachIndexed { index, pending ->
            val existing = repository.listKnowledgeItems(kb.value.id, KnowledgeCategory.Files)
            // A pending file with a null hash is never treated as a duplicate.
            if (pending.contentHash != null && existing.any { it.contentHash == pending.contentHash }) {
                Toast.makeText(context, context.getString(R.string.knowledge_duplicate_skipped, pending.attachment.displayName), Toast.LENGTH_SHORT).show()
                return@forEachIndexed
            }
            val clash = existing.firstOrNull { it.title == pending.attachment.displayName }
            if (clash != null) {
                // remaining holds every file after this one. At index 1 of 4 files it carries the
                // third and fourth, while the current file travels as incoming.
                fileNameConflict.value = FileNameConflict(pending, clash.id, clash.title, pendingFiles.drop(index + 1))
                // This plain return leaves the whole function, unlike the labelled return above,
                // and the outer finally still runs.
                return
            }
            batchStatus.value = context.getString(R.string.knowledge_batch_importing, index + 1, pendingFiles.size)
            // The flag is set and cleared around each file, so it is off while a conflict dialog
            // waits.
            isIndexing.value = true
            try {
                importKnowledgeFile(context, repository, gson, indexingLabel, kb, pending)
            } finally {
                isIndexing.value = false
                indexingLabel.value = context.getString(R.string.knowledge_indexing)
            }
        }
    } finally {
        batchStatus.value = null
        items.value = loadItems(repository, kb.value.id, selectedCategory.value)
    }
}

/**
 * Keeps a copy of the file in the app's storage as a Files item (over the item overwriteItemId,
 * or as a new one whose title another file does not have yet) and indexes it.
 */
internal suspend fun importKnowledgeFile(
    context: Context,
    repository: Repository,
    gson: Gson,
    indexingLabel: MutableState<String>,
    kb: MutableState<KnowledgeBaseDto>,
    pending: PendingFileImport,
    overwriteItemId: String? = null,
) {
    val attachment = pending.attachment
    indexingLabel.value = context.getString(R.string.knowledge_indexing_item, attachment.displayName)
    // The item being overwritten is left out of the taken titles, so it can keep its own name.
    val titles = repository.listKnowledgeItems(kb.value.id, KnowledgeCategory.Files).filter { it.id != overwriteItemId }.map { it.title }.toSet()
    val title = uniqueTitle(attachment.displayName, titles)
    // Overwriting reuses the existing id for both the stored copy and the upsert; a new import
    // gets a random UUID.
    val id = overwriteItemId ?: java.util.UUID.randomUUID().toString()
    val copy = repository.knowledgeFile(id)
    val hash = withContext(Dispatchers.IO) {
        // The !! throws when the resolver returns null for the URI. Like any copy error, the
        // exception propagates to the caller.
        context.contentResolver.openInputStream(Uri.parse(pending.sourceUri))!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        // The hash is taken from the app's copy and stored as contentHash, which later duplicate
        // checks in processPendingFiles compare against.
        computeFileMd5(copy.path)
    }
    repository.upsertKnowledgeItem(
        KnowledgeItemUpsert(
            kbId = kb.value.id,
            category = KnowledgeCategory.Files,
            title = title,
            sourceUri = Uri.fromFile(copy).toString(),
            mimeType = attachment.mimeType,
            metaJson = gson.toJson(mapOf("originalUri" to pending.sourceUri, "sizeBytes" to attachment.sizeBytes)),
            contentHash = hash,
            id = id
        )
    )
    // An indexing failure only shows a toast; the item stays saved.
    val result = repository.rebuildKnowledgeItemIndex(id)
    if (!result.success) {
        Toast.makeText(context, context.getString(R.string.knowledge_index_failed, result.message), Toast.LENGTH_SHORT).show()
    }
}

/** The name itself when free, else the name with the first free number: "notes (2).txt". */
internal fun uniqueTitle(name: String, taken: Set<String>): String {
    // For example, with "report.pdf" and "report (2).pdf" taken, the name "report.pdf" becomes
    // "report (3).pdf".
    if (name !in taken) return name
    // The split is at the last dot. "a.tar.gz" numbers as "a.tar (2).gz", and a name with no dot
    // such as "README" becomes "README (2)".
    val stem = name.substringBeforeLast('.', name)
    val extension = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
    // The sequence has no end, but first stops at the first number not taken, and one always
    // exists because taken is finite.
    return generateSequence(2) { it + 1 }.map { "$stem ($it)$extension" }.first { it !in taken }
}
