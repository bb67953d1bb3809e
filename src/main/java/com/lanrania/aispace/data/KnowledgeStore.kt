package com.lanrania.aispace.data

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.lanrania.aispace.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.util.UUID

/**
 * Knowledge bases, their items and their indexed chunks in the app's database: indexing cuts an
 * item's text into chunks and embeds them with the base's model; a search ranks the stored chunks
 * by cosine similarity to the embedded query.
 */
internal class KnowledgeStore(private val repository: Repository, private val database: AppDatabase) {
    private val gson = Gson()
    private val context get() = repository.context
    val jobs = MutableStateFlow<List<KnowledgeIndexJobDto>>(emptyList())

    suspend fun createBase(name: String, description: String, modelRef: String): KnowledgeBaseDto = withContext(Dispatchers.IO) {
        val base = KnowledgeBaseDto(UUID.randomUUID().toString(), name, description, modelRef, 0, System.currentTimeMillis())
        database.writableDatabase.insertOrThrow("knowledge_bases", null, ContentValues().apply {
            put("id", base.id)
            put("name", name)
            put("description", description)
            put("embedding_model_ref", modelRef)
            put("updated_at", base.updatedAt)
        })
        base
    }

    suspend fun listBases(): List<KnowledgeBaseDto> = withContext(Dispatchers.IO) {
        database.readableDatabase.rawQuery(
            "SELECT b.id, b.name, b.description, b.embedding_model_ref, b.updated_at, " +
                "(SELECT COUNT(*) FROM knowledge_items i WHERE i.kb_id = b.id) FROM knowledge_bases b ORDER BY b.updated_at DESC",
            null
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(KnowledgeBaseDto(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(5), cursor.getLong(4)))
                }
            }
        }
    }

    suspend fun updateBase(id: String, name: String, description: String) = withContext(Dispatchers.IO) {
        database.writableDatabase.update("knowledge_bases", ContentValues().apply {
            put("name", name)
            put("description", description)
            put("updated_at", System.currentTimeMillis())
        }, "id = ?", arrayOf(id))
        Unit
    }

    suspend fun deleteBase(id: String) = withContext(Dispatchers.IO) {
        deleteItems(listItems(id, null).map { it.id })
        database.writableDatabase.delete("knowledge_bases", "id = ?", arrayOf(id))
        Unit
    }

    suspend fun listItems(kbId: String, category: KnowledgeCategory?): List<KnowledgeItemDto> = withContext(Dispatchers.IO) {
        val where = if (category == null) "kb_id = ?" else "kb_id = ? AND category = ?"
        val args = listOfNotNull(kbId, category?.name).toTypedArray()
        database.readableDatabase.rawQuery("$ITEM_COLUMNS WHERE $where ORDER BY updated_at DESC", args).use { cursor ->
            buildList { while (cursor.moveToNext()) add(itemAt(cursor)) }
        }
    }

    suspend fun getItem(id: String): KnowledgeItemDto? = withContext(Dispatchers.IO) {
        database.readableDatabase.rawQuery("$ITEM_COLUMNS WHERE id = ?", arrayOf(id)).use { if (it.moveToFirst()) itemAt(it) else null }
    }

    suspend fun upsertItem(upsert: KnowledgeItemUpsert): KnowledgeItemDto = withContext(Dispatchers.IO) {
        val id = upsert.id ?: UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        database.writableDatabase.insertWithOnConflict("knowledge_items", null, ContentValues().apply {
            put("id", id)
            put("kb_id", upsert.kbId)
            put("category", upsert.category.name)
            put("title", upsert.title)
            put("source_uri", upsert.sourceUri)
            put("mime_type", upsert.mimeType)
            put("content_text", upsert.contentText)
            put("status", upsert.status.name)
            put("meta_json", upsert.metaJson)
            put("content_hash", upsert.contentHash)
            put("updated_at", now)
        }, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
        touchBase(upsert.kbId)
        getItem(id)!!
    }

    /** Removes the items, their chunks and the files kept for them. */
    suspend fun deleteItems(ids: List<String>) = withContext(Dispatchers.IO) {
        val db = database.writableDatabase
        ids.forEach { id ->
            db.delete("knowledge_chunks", "item_id = ?", arrayOf(id))
            db.delete("knowledge_items", "id = ?", arrayOf(id))
            repository.knowledgeFile(id).delete()
        }
    }

    /**
     * Reads the item's text (a note's body, a page's text, a kept file's text), cuts it into
     * chunks, embeds them with the base's model and stores them; the item ends Ready, or Failed
     * with the reason.
     */
    suspend fun rebuildIndex(itemId: String): KnowledgeIndexResult {
        val item = getItem(itemId) ?: return KnowledgeIndexResult(false, context.getString(R.string.knowledge_index_item_missing))
        val base = listBases().firstOrNull { it.id == item.kbId }
            ?: return KnowledgeIndexResult(false, context.getString(R.string.knowledge_index_base_missing))
        fun stage(res: Int) = jobs.update { list -> list.filterNot { it.itemId == itemId } + KnowledgeIndexJobDto(itemId, item.kbId, item.title, context.getString(res)) }
        stage(R.string.knowledge_job_queued)
        setStatus(itemId, KnowledgeItemStatus.Indexing, "")
        val result = try {
            val model = repository.embeddingModelInfo(base.embeddingModelRef)
                ?: throw IllegalStateException(context.getString(R.string.knowledge_index_embedding_model_missing))
            stage(R.string.knowledge_job_reading)
            val text = withContext(Dispatchers.IO) { readText(item) }
            if (text.isBlank()) throw IllegalStateException(context.getString(R.string.knowledge_index_no_content))
            stage(R.string.knowledge_job_chunking)
            val settings = repository.knowledgeSettings
            val chunks = KnowledgeText.chunk(text, settings.chunkSize, settings.chunkOverlap)
            stage(R.string.knowledge_job_embedding)
            val vectors = runCatching { OnlineModelApiService(repository).getEmbeddings(chunks, model) }
                .getOrElse { throw IllegalStateException(context.getString(R.string.knowledge_index_embedding_failed, it.message.orEmpty())) }
            if (vectors.size != chunks.size) throw IllegalStateException(context.getString(R.string.knowledge_index_vector_count_mismatch))
            stage(R.string.knowledge_job_writing)
            withContext(Dispatchers.IO) {
                val db = database.writableDatabase
                db.beginTransaction()
                try {
                    db.delete("knowledge_chunks", "item_id = ?", arrayOf(itemId))
                    chunks.forEachIndexed { index, chunk ->
                        db.insertOrThrow("knowledge_chunks", null, ContentValues().apply {
                            put("item_id", itemId)
                            put("kb_id", item.kbId)
                            put("idx", index)
                            put("text", chunk)
                            put("vector", gson.toJson(vectors[index]))
                        })
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            setStatus(itemId, KnowledgeItemStatus.Ready, "")
            KnowledgeIndexResult(true)
        } catch (e: Exception) {
            val message = e.message ?: context.getString(R.string.knowledge_index_failed_short)
            setStatus(itemId, KnowledgeItemStatus.Failed, message)
            KnowledgeIndexResult(false, message)
        } finally {
            jobs.update { list -> list.filterNot { it.itemId == itemId } }
        }
        return result
    }

    /**
     * Fetches the page and, breadth first, the pages of the same site it links to, at most
     * MAX_CRAWL_PAGES in all; each page becomes a Websites item and is indexed.
     */
    suspend fun crawl(kbId: String, baseUrl: String): KnowledgeIndexResult {
        val queue = ArrayDeque(listOf(baseUrl))
        val seen = mutableSetOf(baseUrl)
        var fetched = 0
        var indexed = 0
        var lastError = ""
        while (queue.isNotEmpty() && fetched < MAX_CRAWL_PAGES) {
            val url = queue.removeFirst()
            fetched++
            val html = runCatching { withContext(Dispatchers.IO) { fetch(url) } }.getOrElse { lastError = it.message.orEmpty(); null } ?: continue
            KnowledgeText.sameSiteLinks(html, url).filter { seen.add(it) }.forEach { queue.addLast(it) }
            val item = upsertItem(
                KnowledgeItemUpsert(kbId, KnowledgeCategory.Websites, KnowledgeText.htmlTitle(html) ?: url, sourceUri = url, mimeType = "text/html")
            )
            val result = rebuildIndex(item.id)
            if (result.success) indexed++ else lastError = result.message
        }
        return if (indexed > 0) KnowledgeIndexResult(true) else KnowledgeIndexResult(false, lastError)
    }

    /** The topK chunks of the bases closest to the query, each base's query embedded with its model. */
    suspend fun search(kbIds: List<String>, query: String, topK: Int): List<KnowledgeSearchHit> {
        val bases = listBases().filter { it.id in kbIds }
        val titles = withContext(Dispatchers.IO) {
            database.readableDatabase.rawQuery("SELECT id, title FROM knowledge_items", null).use { cursor ->
                buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1)) }
            }
        }
        return bases.groupBy { it.embeddingModelRef }.flatMap { (ref, group) ->
            val model = repository.embeddingModelInfo(ref) ?: return@flatMap emptyList()
            val queryVector = OnlineModelApiService(repository).getEmbeddings(listOf(query), model).first()
            withContext(Dispatchers.IO) {
                val ids = group.map { it.id }
                database.readableDatabase.rawQuery(
                    "SELECT item_id, kb_id, text, vector FROM knowledge_chunks WHERE kb_id IN (${ids.joinToString(",") { "?" }})",
                    ids.toTypedArray()
                ).use { cursor ->
                    buildList {
                        while (cursor.moveToNext()) {
                            val vector = gson.fromJson<List<Float>>(cursor.getString(3), object : TypeToken<List<Float>>() {}.type)
                            add(KnowledgeSearchHit(cursor.getString(1), titles[cursor.getString(0)].orEmpty(), cursor.getString(2), KnowledgeText.cosine(queryVector, vector)))
                        }
                    }
                }
            }
        }.sortedByDescending { it.score }.take(topK)
    }

    private fun readText(item: KnowledgeItemDto): String = when (item.category) {
        KnowledgeCategory.Notes -> runCatching { JsonParser.parseString(item.metaJson).asJsonObject.get("content")?.asString }.getOrNull()
            ?: item.contentText
        KnowledgeCategory.Urls, KnowledgeCategory.Websites -> KnowledgeText.htmlToText(fetch(item.sourceUri))
        KnowledgeCategory.Files -> {
            val isText = item.mimeType.startsWith("text/") || item.mimeType in setOf("application/json", "application/xml")
            if (!isText) "" else {
                val uri = Uri.parse(item.sourceUri)
                if (uri.scheme == "file") File(uri.path!!).readText() else context.contentResolver.openInputStream(uri)?.use { it.reader().readText() }.orEmpty()
            }
        }
        KnowledgeCategory.Folders -> item.contentText
    }

    private fun fetch(url: String): String =
        OnlineHttpClientProvider.get(false, repository.debugMode).newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException(context.getString(R.string.knowledge_index_fetch_failed, response.code))
            response.body?.string().orEmpty()
        }

    private suspend fun setStatus(itemId: String, status: KnowledgeItemStatus, error: String) = withContext(Dispatchers.IO) {
        database.writableDatabase.update("knowledge_items", ContentValues().apply {
            put("status", status.name)
            put("error", error)
            put("updated_at", System.currentTimeMillis())
        }, "id = ?", arrayOf(itemId))
    }

    private fun touchBase(kbId: String) {
        database.writableDatabase.update("knowledge_bases", ContentValues().apply { put("updated_at", System.currentTimeMillis()) }, "id = ?", arrayOf(kbId))
    }

    private fun itemAt(cursor: Cursor) = KnowledgeItemDto(
        id = cursor.getString(0),
        kbId = cursor.getString(1),
        category = KnowledgeCategory.valueOf(cursor.getString(2)),
        title = cursor.getString(3),
        sourceUri = cursor.getString(4),
        mimeType = cursor.getString(5),
        contentText = cursor.getString(6),
        status = KnowledgeItemStatus.valueOf(cursor.getString(7)),
        metaJson = cursor.getString(8),
        contentHash = cursor.getString(9),
        error = cursor.getString(10),
        updatedAt = cursor.getLong(11),
        chunkCount = cursor.getInt(12)
    )

    companion object {
        const val MAX_CRAWL_PAGES = 10
        private const val ITEM_COLUMNS =
            "SELECT id, kb_id, category, title, source_uri, mime_type, content_text, status, meta_json, content_hash, error, " +
                "updated_at, (SELECT COUNT(*) FROM knowledge_chunks c WHERE c.item_id = knowledge_items.id) FROM knowledge_items"
    }
}
