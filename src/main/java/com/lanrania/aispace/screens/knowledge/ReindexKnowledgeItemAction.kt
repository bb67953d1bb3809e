/*
 * Starts reindexing for a single knowledge item by wrapping it in a one-element list and
 * forwarding it to reindexKnowledgeItems. The context, repository and the Compose states for the
 * knowledge base, model requirement issue, index jobs, indexing flag, status text, label,
 * selection, category and item list are passed as received, so any change that call makes to them
 * is seen by the caller.
 */
package com.lanrania.aispace.screens.knowledge

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanrania.aispace.components.model.ModelRequirementIssue
import com.lanrania.aispace.data.KnowledgeBaseDto
import com.lanrania.aispace.data.KnowledgeCategory
import com.lanrania.aispace.data.KnowledgeIndexJobDto
import com.lanrania.aispace.data.Repository

/**
 * jobs is a read-only State, unlike the MutableState parameters, so the forwarded call can read
 * the job list but cannot assign it through this parameter. Named arguments map each value by
 * name, not position.
 */
internal suspend fun reindexKnowledgeItemAction(
    item: KnowledgeItem,
    context: Context,
    repository: Repository,
    kb: MutableState<KnowledgeBaseDto>,
    modelRequirementIssue: MutableState<ModelRequirementIssue?>,
    jobs: State<List<KnowledgeIndexJobDto>>,
    isIndexing: MutableState<Boolean>,
    batchStatusText: MutableState<String?>,
    indexingLabel: MutableState<String>,
    selectedIds: MutableState<Set<String>>,
    selectedCategory: MutableState<KnowledgeCategory>,
    items: MutableState<List<KnowledgeItem>>,
) = reindexKnowledgeItems(
    context = context,
    repository = repository,
    kb = kb,
    modelRequirementIssue = modelRequirementIssue,
    jobs = jobs,
    isIndexing = isIndexing,
    batchStatusText = batchStatusText,
    indexingLabel = indexingLabel,
    selectedIds = selectedIds,
    selectedCategory = selectedCategory,
    items = items,
    targets = listOf(item),
)
