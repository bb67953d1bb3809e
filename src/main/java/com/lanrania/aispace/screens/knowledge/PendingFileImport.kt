/*
 * Bundles a file attachment with its source URI and an optional content hash for a pending import.
 */
package com.lanrania.aispace.screens.knowledge

import com.lanrania.aispace.data.FileAttachment

data class PendingFileImport(
    val attachment: FileAttachment,
    val sourceUri: String,
    val contentHash: String?
)
