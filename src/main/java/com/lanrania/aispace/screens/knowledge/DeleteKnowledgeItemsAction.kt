/*
 * Adapts a delete request for a list of knowledge items into a call to deleteKnowledgeItems,
 * handing over the repository and the screen's shared selection, knowledge base, category and
 * item-list states unchanged.
 */
package com.lanrania.aispace.screens.knowledge

import androidx.compose.runtime.MutableState
import com.lanrania.aispace.data.KnowledgeBaseDto
import com.lanrania.aispace.data.KnowledgeCategory
import com.lanrania.aispace.data.Repository

/**
 * Named arguments match each value by name, so targets can come first here and last in the
 * forwarded call.
 */
internal suspend fun deleteKnowledgeItemsAction(
    targets: List<KnowledgeItem>,
    repository: Repository,
    selectedIds: MutableState<Set<String>>,
    kb: MutableState<KnowledgeBaseDto>,
    selectedCategory: MutableState<KnowledgeCategory>,
    items: MutableState<List<KnowledgeItem>>,
) = deleteKnowledgeItems(
    repository = repository,
    selectedIds = selectedIds,
    kb = kb,
    selectedCategory = selectedCategory,
    items = items,
    targets = targets,
)
