package com.lanrania.aispace.data

/** A knowledge base: its embedding model as "provider/model", and how many items it holds. */
data class KnowledgeBaseDto(
    val id: String,
    val name: String,
    val description: String = "",
    val embeddingModelRef: String = "",
    val itemCount: Int = 0,
    val updatedAt: Long = 0L
)

enum class KnowledgeCategory { Files, Notes, Urls, Websites, Folders }

enum class KnowledgeItemStatus { Pending, Indexing, Ready, Failed }

/** What one knowledge item is made of; a null id adds a new item, an id replaces that one. */
data class KnowledgeItemUpsert(
    val kbId: String,
    val category: KnowledgeCategory,
    val title: String,
    val sourceUri: String = "",
    val mimeType: String = "text/plain",
    val contentText: String = "",
    val status: KnowledgeItemStatus = KnowledgeItemStatus.Pending,
    val metaJson: String = "{}",
    val contentHash: String? = null,
    val id: String? = null
)

/** A stored knowledge item. */
data class KnowledgeItemDto(
    val id: String,
    val kbId: String,
    val category: KnowledgeCategory,
    val title: String,
    val sourceUri: String,
    val mimeType: String,
    val contentText: String,
    val status: KnowledgeItemStatus,
    val metaJson: String,
    val contentHash: String?,
    val error: String,
    val updatedAt: Long,
    val chunkCount: Int
)

/** An indexing run in progress: its item and the stage it has reached (a knowledge_job_* text). */
data class KnowledgeIndexJobDto(val itemId: String, val kbId: String, val title: String, val stage: String)

/** How an indexing or crawl ended; message says why it failed. */
data class KnowledgeIndexResult(val success: Boolean, val message: String = "")

/** A passage found by a knowledge search, with its item's title and its cosine score. */
data class KnowledgeSearchHit(val kbId: String, val itemTitle: String, val text: String, val score: Float)
