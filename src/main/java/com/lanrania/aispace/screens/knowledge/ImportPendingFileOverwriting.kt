/*
 * Follows the same steps as importPendingFile, with one difference: overwriteItemId is passed to
 * importKnowledgeFile, so the file is imported against an existing item rather than as a new one.
 * isIndexing and indexingLabel are again reset in a finally block, so a thrown exception still
 * clears them. The exception then propagates, and processPendingFiles is skipped.
 */
package com.lanrania.aispace.screens.knowledge

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.lanrania.aispace.R
import com.lanrania.aispace.data.KnowledgeBaseDto
import com.lanrania.aispace.data.KnowledgeCategory
import com.lanrania.aispace.data.Repository

suspend fun importPendingFileOverwriting(
    pending: PendingFileImport,
    overwriteItemId: String,
    repository: Repository,
    context: Context,
    pendingFiles: List<PendingFileImport>,
    isIndexing: androidx.compose.runtime.MutableState<Boolean>,
    gson: Gson,
    indexingLabel: androidx.compose.runtime.MutableState<String>,
    kb: MutableState<KnowledgeBaseDto>,
    selectedCategory: MutableState<KnowledgeCategory>,
    items: MutableState<List<KnowledgeItem>>,
    batchStatus: MutableState<String?>,
    fileNameConflict: MutableState<FileNameConflict?>,
) {
    isIndexing.value = true
    try {
        // overwriteItemId is the only argument that differs from the plain import path.
        importKnowledgeFile(
            context = context,
            repository = repository,
            gson = gson,
            indexingLabel = indexingLabel,
            kb = kb,
            pending = pending,
            overwriteItemId = overwriteItemId,
        )
        // The list is refreshed for the selected category, so the overwritten item shows in its
        // new state if that category lists it.
        items.value = loadItems(repository, kb.value.id, selectedCategory.value)
    } finally {
        isIndexing.value = false
        indexingLabel.value = context.getString(R.string.knowledge_indexing)
    }
    // After the overwrite resolves, control returns to the shared queue handler with the same
    // pendingFiles list.
    processPendingFiles(
        context = context,
        repository = repository,
        kb = kb,
        selectedCategory = selectedCategory,
        items = items,
        isIndexing = isIndexing,
        batchStatus = batchStatus,
        fileNameConflict = fileNameConflict,
        gson = gson,
        indexingLabel = indexingLabel,
        pendingFiles = pendingFiles,
    )
}
