/*
 * Sets the shared indexing flag and a crawl label, then asks the repository to fetch and index the
 * site under the current knowledge base id. A failure is reported in a toast, and the item list is
 * reloaded either way. The finally block resets the flag and label even when the crawl or the
 * reload throws.
 */
package com.lanrania.aispace.screens.knowledge

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lanrania.aispace.R
import com.lanrania.aispace.data.KnowledgeCategory
import com.lanrania.aispace.data.Repository

// Crawls a website into the knowledge base, then reloads the visible items.
internal suspend fun crawlAndIndexWebsite(
    context: Context,
    baseUrl: String,
    repo: Repository,
    indexing: MutableState<Boolean>,
    indexingMessage: MutableState<String>,
    kb: MutableState<com.lanrania.aispace.data.KnowledgeBaseDto>,
    selectedCategory: MutableState<KnowledgeCategory>,
    items: MutableState<List<KnowledgeItem>>
) {
    setIndexing(indexing, true)
    setIndexingLabel(indexingMessage, context.getString(R.string.knowledge_crawling_and_indexing, baseUrl))
    try {
        val result = repo.fetchWebsiteAndIndex(readKnowledgeBase(kb).id, baseUrl)
        // An unsuccessful result only produces a toast with its message, so the reload below still
        // runs.
        if (!result.success) {
            Toast.makeText(context, context.getString(R.string.knowledge_crawl_failed, result.message), Toast.LENGTH_SHORT).show()
        }
        // The knowledge base and selected category are read again after the crawl, so the reload
        // uses the current selection.
        items.value = loadItems(repo, readKnowledgeBase(kb).id, readSelectedCategory(selectedCategory))
    } finally {
        setIndexing(indexing, false)
        setIndexingLabel(indexingMessage, context.getString(R.string.knowledge_indexing))
    }
}
