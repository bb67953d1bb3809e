package com.lanrania.aispace.data

data class Conversation(
    val id: String,
    val assistantId: String,
    val title: String,
    val assistantName: String,
    val systemPrompt: String,
    val lastMessage: String,
    val timestamp: Long
)
