/*
 * Creates a note in the current knowledge base and indexes it at once, driving the shared indexing
 * flag and label. It upserts a Pending item and rebuilds that item's index. It shows a toast if
 * the rebuild reports failure, then reloads items for the selected category. The finally block
 * resets the flag and the generic label even when a repository call throws. The exception still
 * propagates.
 */
package com.lanrania.aispace.screens.knowledge

import android.content.Context
import android.widget.Toast
import com.lanrania.aispace.R
import com.lanrania.aispace.data.KnowledgeBaseDto
import com.lanrania.aispace.data.KnowledgeCategory
import com.lanrania.aispace.data.KnowledgeItemStatus
import com.lanrania.aispace.data.KnowledgeItemUpsert
import com.lanrania.aispace.data.Repository

suspend fun indexNewNote(
    context: Context,
    title: String,
    repository: Repository,
    metaJson: String,
    isIndexing: androidx.compose.runtime.MutableState<Boolean>,
    indexingLabel: androidx.compose.runtime.MutableState<String>,
    kb: androidx.compose.runtime.MutableState<KnowledgeBaseDto>,
    selectedCategory: androidx.compose.runtime.MutableState<KnowledgeCategory>,
    items: androidx.compose.runtime.MutableState<List<KnowledgeItem>>,
) {
    isIndexing.value = true
    indexingLabel.value = context.getString(R.string.knowledge_indexing_item, title)

    // The category is always Notes, whatever selectedCategory holds. For example, the title
    // "Groceries" gives the source URI "note:Groceries".
    val upsert = KnowledgeItemUpsert(
        kbId = kb.value.id,
        category = KnowledgeCategory.Notes,
        title = title,
        sourceUri = "note:$title",
        mimeType = "text/plain",
        status = KnowledgeItemStatus.Pending,
        metaJson = metaJson
    )
    try {
        val created = repository.upsertKnowledgeItem(upsert)
        // This uses the id returned by the upsert, not one built here.
        val result = repository.rebuildKnowledgeItemIndex(created.id)
        if (!result.success) {
            Toast.makeText(context, context.getString(R.string.knowledge_index_failed, result.message), Toast.LENGTH_SHORT).show()
        }
        items.value = loadItems(repository, kb.value.id, selectedCategory.value)
    } finally {
        isIndexing.value = false
        indexingLabel.value = context.getString(R.string.knowledge_indexing)
    }
}
