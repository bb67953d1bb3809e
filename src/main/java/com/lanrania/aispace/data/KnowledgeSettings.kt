package com.lanrania.aispace.data

/** Knowledge base options; a new conversation takes its assistant's bases when inheriting. */
data class KnowledgeSettings(
    val inheritAssistantDefaultsToConversation: Boolean = true
)
