/*
 * Checks the knowledge rules under Robolectric: text chunking and cosine scoring in KnowledgeText,
 * how processPendingFiles sorts a batch of file imports against what a base already holds, and how
 * submitNewKnowledgeBase fills in a blank description. The import and creation tests write through
 * an AppFacade built over the application context and read the results back from it.
 */
package com.lanrania.aispace.screens.knowledge

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.lanrania.aispace.R
import com.lanrania.aispace.data.AppFacade
import com.lanrania.aispace.data.FileAttachment
import com.lanrania.aispace.data.KnowledgeBaseDto
import com.lanrania.aispace.data.KnowledgeCategory
import com.lanrania.aispace.data.KnowledgeItemUpsert
import com.lanrania.aispace.data.KnowledgeText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KnowledgeRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = AppFacade(context)

    @Test
    fun textIsCutAtSpacesIntoOverlappingChunks() {
        // Each chunk ends at a space and starts with the last 4 characters of the chunk before it.
        // "alpha beta gamma" would be 16 characters, over 12, so the first chunk stops at "alpha
        // beta". Its last 4, "beta", open the next chunk, "beta gamma", which ends in "amma" and
        // so opens "amma delta".
        val chunks = KnowledgeText.chunk("alpha beta gamma delta epsilon zeta", size = 12, overlap = 4)
        assertEquals(listOf("alpha beta", "beta gamma", "amma delta", "elta epsilon", "ilon zeta"), chunks)
        assertTrue(chunks.all { it.length <= 12 })
        // Input made only of whitespace gives no chunks at all.
        assertEquals(emptyList<String>(), KnowledgeText.chunk(" \n ", 100, 10))
        // Closer vectors score higher; an empty or mismatched one scores nothing.
        assertTrue(KnowledgeText.cosine(listOf(1f, 1f), listOf(1f, 0.9f)) > KnowledgeText.cosine(listOf(1f, 1f), listOf(1f, 0f)))
        // Vectors of different lengths give 0 instead of an error.
        assertEquals(0f, KnowledgeText.cosine(listOf(1f), listOf(1f, 2f)))
    }

    @Test
    fun anImportWithKnownContentIsSkippedAndOneWithAKnownNameStopsAtAConflict() = runBlocking {
        val base = repository.createKnowledgeBase("Docs", "", "")
        repository.upsertKnowledgeItem(KnowledgeItemUpsert(base.id, KnowledgeCategory.Files, "a.txt", contentHash = "h1"))
        // Builds an import that uses the same name in the attachment and the URI; a null hash
        // leaves no content hash to match against.
        fun pending(name: String, hash: String?) = PendingFileImport(FileAttachment(name, "content://docs/$name", name, "text/plain", 1), "content://docs/$name", hash)
        val copy = pending("copy.txt", "h1")
        val clash = pending("a.txt", "h2")
        val later = pending("b.txt", null)
        val conflict = mutableStateOf<FileNameConflict?>(null)
        // The batch runs in order. copy.txt carries the known hash h1 and is skipped. a.txt
        // clashes by name with a different hash and stops the run, so b.txt is never reached.
        processPendingFiles(
            context, repository, mutableStateOf(base), mutableStateOf(KnowledgeCategory.Files), mutableStateOf(emptyList()),
            mutableStateOf(false), mutableStateOf(null), conflict, Gson(), mutableStateOf(""), listOf(copy, clash, later)
        )
        // The conflict holds the clashing import, the id of the stored a.txt, the name and the
        // imports still waiting. single() also shows that copy.txt added no item.
        assertEquals(FileNameConflict(clash, repository.listKnowledgeItems(base.id, null).single().id, "a.txt", listOf(later)), conflict.value)
        // The counter is placed before the extension, not after it.
        assertEquals("a (2).txt", uniqueTitle("a.txt", setOf("a.txt")))
    }

    @Test
    fun aBlankDescriptionTakesTheDefault() = runBlocking {
        var created: KnowledgeBaseDto? = null
        // "  " counts as blank, so the stored description is the default string resource. The
        // embedding model reference passes through unchanged.
        submitNewKnowledgeBase(repository, "Notes", { created = it }, mutableStateOf("  "), context, mutableStateOf("p/m"))
        assertEquals(context.getString(R.string.knowledge_new_description_default) to "p/m", created?.description to created?.embeddingModelRef)
    }
}
