/*
 * Marks the screen as busy, stores the URL as a pending item in the current knowledge base,
 * rebuilds that item's index and then reloads the item list. The indexing flag and label are
 * shared Compose state that the caller passes in. The calls run in a fixed order: store, then
 * index, then reload.
 */
package com.lanrania.aispace.screens.knowledge

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lanrania.aispace.R
import com.lanrania.aispace.data.KnowledgeCategory
import com.lanrania.aispace.data.KnowledgeItemStatus
import com.lanrania.aispace.data.KnowledgeItemUpsert
import com.lanrania.aispace.data.Repository

// Stores a URL as a knowledge item, builds its index and reloads the visible items.
internal suspend fun addAndIndexUrlItem(
    context: Context,
    url: String,
    repo: Repository,
    userPrefsJson: String,
    indexing: MutableState<Boolean>,
    indexingMessage: MutableState<String>,
    kb: MutableState<com.lanrania.aispace.data.KnowledgeBaseDto>,
    selectedCategory: MutableState<KnowledgeCategory>,
    items: MutableState<List<KnowledgeItem>>
) {
    setIndexing(indexing, true)
    setIndexingLabel(indexingMessage, context.getString(R.string.knowledge_indexing_item, url))
    val upsert = KnowledgeItemUpsert(
        kbId = readKnowledgeBase(kb).id,
        category = KnowledgeCategory.Urls,
        title = url,
        sourceUri = url,
        mimeType = "text/plain",
        status = KnowledgeItemStatus.Pending,
        metaJson = userPrefsJson
    )
    // The finally block clears the indexing flag and label even if the store, rebuild or reload
    // throws.
    try {
        val created = repo.upsertKnowledgeItem(upsert)
        // The rebuild needs the id returned by the store call, so it has to come after the upsert.
        val rebuilt = repo.rebuildKnowledgeItemIndex(created.id)
        // A failed rebuild is reported in a short toast, not thrown, so the list still reloads
        // afterwards.
        if (!rebuilt.success) {
            Toast.makeText(context, context.getString(R.string.knowledge_index_failed, rebuilt.message), Toast.LENGTH_SHORT).show()
        }
        // The knowledge base and category are read again after the suspending calls, so the list
        // matches whatever is selected at that point.
        items.value = loadItems(repo, readKnowledgeBase(kb).id, readSelectedCategory(selectedCategory))
    } finally {
        setIndexing(indexing, false)
        // The label goes back to the generic indexing text rather than being emptied.
        setIndexingLabel(indexingMessage, context.getString(R.string.knowledge_indexing))
    }
}
