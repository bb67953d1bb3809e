package com.lanrania.aispace.data

import com.lanrania.aispace.data.model.ImageItem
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
    val attachments: List<FileAttachment> = emptyList(),
    /** Timing of the reply's think blocks, by block index. */
    val thinkMeta: List<ThinkMeta> = emptyList(),
    val showThink: Boolean = false,
    /** The request as sent for this user message, shown in debug mode. */
    val debugPromptText: String = "",
    val showDebugPrompt: Boolean = false,
    val citations: List<WebCitation> = emptyList(),
    val toolEvents: List<ToolExecutionRecord> = emptyList(),
    /** Images found in the reply and kept on the device. */
    val images: List<ImageItem> = emptyList()
)

/** When a think block started and ended; durationSec once it is closed. */
data class ThinkMeta(
    val index: Int = 0,
    val startAtMs: Long? = null,
    val endAtMs: Long? = null,
    val durationSec: Int? = null
)

/** One tool call of a reply: status is "running", "success" or "error". */
data class ToolExecutionRecord(
    val id: String = "",
    val toolName: String = "",
    val source: String = "",
    val status: String = "",
    val inputPreview: String = "",
    val outputPreview: String = "",
    val timestamp: Date = Date()
)
