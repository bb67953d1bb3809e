/*
 * Imports one pending file into the current knowledge base, refreshes the item list, then calls
 * processPendingFiles to go on with pendingFiles. The import and reload run while isIndexing is
 * true. A finally block clears the flag and resets indexingLabel to the default indexing string,
 * so a failed import also leaves the UI out of its indexing state.
 */
package com.lanrania.aispace.screens.knowledge

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.lanrania.aispace.R
import com.lanrania.aispace.data.KnowledgeBaseDto
import com.lanrania.aispace.data.KnowledgeCategory
import com.lanrania.aispace.data.Repository

suspend fun importPendingFile(
    pending: PendingFileImport,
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
    // The flag is set before the try, so every path through the finally block clears a flag that
    // was actually raised.
    isIndexing.value = true
    try {
        importKnowledgeFile(
            context = context,
            repository = repository,
            gson = gson,
            indexingLabel = indexingLabel,
            kb = kb,
            pending = pending,
        )
        // This line runs only after importKnowledgeFile returns normally, so a failed import
        // leaves items unchanged.
        items.value = loadItems(repository, kb.value.id, selectedCategory.value)
    } finally {
        isIndexing.value = false
        indexingLabel.value = context.getString(R.string.knowledge_indexing)
    }
    // This call sits outside the try. It is reached only when the import and reload did not throw,
    // and isIndexing is already false by then.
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
