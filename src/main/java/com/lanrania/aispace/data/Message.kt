package com.lanrania.aispace.data

import java.util.Date
import java.util.UUID

/**
 * One chat message. Every field has a default, so Gson restores stored messages through the
 * no-argument constructor and fields missing from older rows keep their defaults.
 */
data class Message(
    val id: String = UUID.randomUUID().toString(),
    val text: String = "",
    val isUser: Boolean = false,
    val timestamp: Date = Date(),
    val imageUris: List<String> = emptyList(),
    val attachments: List<FileAttachment> = emptyList()
)
