/*
 * Turns each message's non-image attachments into prompt text appended after the message's own
 * text, working on the IO dispatcher. Messages without attachments, and image attachments, add
 * nothing and pass through unchanged.
 */
package com.lanrania.aispace.data

import android.content.Context
import com.lanrania.aispace.utils.AttachmentUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AttachmentPromptBuilder {
    
    suspend fun enrichMessages(messages: List<Message>, context: Context): List<Message> = withContext(Dispatchers.IO) {
        messages.map { msg ->
            if (msg.attachments.isEmpty()) return@map msg
            
            val attachmentsText = buildAttachmentsText(context, msg.attachments)
            // Blank parts are dropped, so empty text with one file yields only the attachment
            // text, and image-only messages keep their text unchanged.
            val newText = listOf(msg.text, attachmentsText)
                .filter { it.isNotBlank() }
                .joinToString("\n\n")
            msg.copy(text = newText)
        }
    }
    
    private suspend fun buildAttachmentsText(context: Context, attachments: List<FileAttachment>): String {
        val fileAttachments = attachments.filter { !it.isImage }
        if (fileAttachments.isEmpty()) return ""
        
        return fileAttachments.map { AttachmentUtils.buildAttachmentPrompt(context, it) }.joinToString("\n\n")
    }
}
