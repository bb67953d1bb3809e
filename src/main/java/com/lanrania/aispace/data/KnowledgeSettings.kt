package com.lanrania.aispace.data

/**
 * Knowledge base options: a new conversation takes its assistant's bases when inheriting; texts
 * are cut into chunks of chunkSize characters overlapping by chunkOverlap; a search returns the
 * topK best passages; a new base starts with embeddingModelRef ("provider/model") chosen.
 */
data class KnowledgeSettings(
    val inheritAssistantDefaultsToConversation: Boolean = true,
    val chunkSize: Int = 500,
    val chunkOverlap: Int = 50,
    val topK: Int = 4,
    val embeddingModelRef: String = ""
)
