package com.lanrania.aispace.screens.chat.upload

import java.util.Date

/**
 * 带图片的消息数据类
 * @param id 消息ID
 * @param text 消息文本内容
 * @param isUser 是否为用户消息
 * @param timestamp 消息时间戳
 * @param imageUris 消息中包含的图片URI列表
 * @param showThink 是否显示思考状态
 */
data class MessageWithImages(
    val id: String,
    val text: String,
    val isUser: Boolean,
    val timestamp: Date,
    val imageUris: List<String> = emptyList(),
    val showThink: Boolean = false
)
