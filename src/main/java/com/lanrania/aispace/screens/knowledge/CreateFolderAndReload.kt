/*
 * Adds a folder to the current knowledge base, then refreshes the displayed item list. The
 * repository write finishes before the reload, so the reloaded list can include the new folder if
 * the selected category shows it.
 */
package com.lanrania.aispace.screens.knowledge

import androidx.compose.runtime.MutableState

import com.lanrania.aispace.data.KnowledgeBaseDto
import com.lanrania.aispace.data.KnowledgeCategory
import com.lanrania.aispace.data.KnowledgeItemStatus
import com.lanrania.aispace.data.KnowledgeItemUpsert
import com.lanrania.aispace.data.Repository

suspend fun createFolderAndReload(
    repository: Repository,
    name: String,
    kb: MutableState<KnowledgeBaseDto>,
    selectedCategory: MutableState<KnowledgeCategory>,
    items: MutableState<List<KnowledgeItem>>,
) {
    // A folder is saved as an ordinary knowledge item in the Folders category, marked Ready, with
    // empty metadata. Its contentText is the name with a prefix: a name of "Notes" gives
    // "folder:Notes".
    repository.upsertKnowledgeItem(
        KnowledgeItemUpsert(
            kbId = kb.value.id,
            category = KnowledgeCategory.Folders,
            title = name,
            contentText = "folder:${name}",
            status = KnowledgeItemStatus.Ready,
            metaJson = "{}",
        ),
    )
    // The reload uses the currently selected category, not Folders. It replaces items with
    // whatever that category holds after the upsert.
    items.value = loadItems(repository, kb.value.id, selectedCategory.value)
}
