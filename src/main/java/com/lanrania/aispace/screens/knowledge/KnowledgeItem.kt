/*
 * Immutable value for one knowledge entry on screen. It holds the id, the title and meta text with
 * its JSON form, the category and status, the source URI with an optional MIME type, an icon and a
 * retry flag.
 */
package com.lanrania.aispace.screens.knowledge

import androidx.compose.ui.graphics.vector.ImageVector
import com.lanrania.aispace.data.KnowledgeCategory
import com.lanrania.aispace.data.KnowledgeItemStatus

data class KnowledgeItem(
    val id: String,
    val title: String,
    val meta: String,
    val metaJson: String,
    val category: KnowledgeCategory,
    val status: KnowledgeItemStatus,
    val sourceUri: String,
    val mimeType: String?,
    val icon: ImageVector,
    val canRetry: Boolean
)
