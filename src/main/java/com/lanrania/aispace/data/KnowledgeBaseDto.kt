package com.lanrania.aispace.data

data class KnowledgeBaseDto(
    val id: String,
    val name: String
)
