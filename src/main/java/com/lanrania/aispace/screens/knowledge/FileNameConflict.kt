/*
 * Records one incoming import whose name matches an existing item, along with the imports still
 * queued.
 */
package com.lanrania.aispace.screens.knowledge

data class FileNameConflict(
    val incoming: PendingFileImport,
    val existingItemId: String,
    val existingTitle: String,
    val remaining: List<PendingFileImport>
)
