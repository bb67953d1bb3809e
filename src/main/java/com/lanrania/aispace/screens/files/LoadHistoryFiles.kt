/*
 * Builds the flat list for the history file screen by walking every conversation of one assistant
 * and every message in it. Each attachment becomes an item whose category comes from its image
 * flag and MIME type. Each image URI becomes an Image item with a synthesized id and no size.
 * Items are grouped by conversation in repository order, with attachments before images within
 * each message.
 */
package com.lanrania.aispace.screens.files

import android.content.Context

import com.lanrania.aispace.R
import com.lanrania.aispace.data.Repository

/**
 * 从仓库加载所有对话中的历史消息附件和图片，转换为 HistoryFileItem 列表。
 */
class LoadHistoryFiles(
    private val repository: Repository,
    private val assistantId: String,
    private val context: Context
) {
    suspend operator fun invoke(): List<HistoryFileItem> {
        val conversations = repository.getConversationsAsync(assistantId)
        // The keys come from this same list, so the unknown-conversation fallback below applies
        // only when a stored title is null.
        val conversationTitles = conversations.associate { it.id to it.title }

        return conversations.flatMap { conv ->
            val msgs = repository.getMessagesAsync(conv.id, assistantId)
            msgs.flatMap { msg ->
                // 消息中的附件
                val attachItems = msg.attachments.map { attachment ->
                    HistoryFileItem(
                        id = attachment.id,
                        displayName = attachment.displayName,
                        category = when {
                            // Branch order matters here: isImage wins over any MIME type, and a
                            // null MIME type falls through to Other.
                            attachment.isImage -> FileCategory.Image
                            attachment.mimeType?.startsWith("text/") == true -> FileCategory.Text
                            attachment.mimeType?.let {
                                // This is a substring match, so "application/pdf" gives Document,
                                // while "text/plain" was already taken as Text above.
                                it.contains("pdf") || it.contains("word") ||
                                    it.contains("powerpoint") || it.contains("excel")
                            } == true -> FileCategory.Document
                            else -> FileCategory.Other
                        },
                        sizeBytes = attachment.sizeBytes,
                        timestamp = msg.timestamp.time,
                        conversationTitle = conversationTitles[conv.id]
                            ?: context.getString(R.string.unknown_conversation),
                        conversationId = conv.id,
                        messageId = msg.id,
                        mimeType = attachment.mimeType,
                        attachment = attachment
                    )
                }
                // 消息中的图片
                val imageItems = msg.imageUris.mapIndexed { index, uri ->
                    HistoryFileItem(
                        id = "${msg.id}_img_$index",
                        displayName = context.getString(R.string.file_image_name, msg.timestamp.time),
                        category = FileCategory.Image,
                        sizeBytes = null,
                        timestamp = msg.timestamp.time,
                        conversationTitle = conversationTitles[conv.id]
                            ?: context.getString(R.string.unknown_conversation),
                        conversationId = conv.id,
                        messageId = msg.id,
                        mimeType = "image/*",
                        imageUri = uri
                    )
                }
                // Image ids take the form "<messageId>_img_<index>"; for example, the second URI
                // of message "m1" gets "m1_img_1".
                attachItems + imageItems
            }
        }
    }
}
