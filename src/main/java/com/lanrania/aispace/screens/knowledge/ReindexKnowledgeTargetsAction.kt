/*
 * Forwards a caller-chosen list of knowledge items to reindexKnowledgeItems, the routine the
 * single-item reindex action calls with a one-element list. The screen's state objects are passed
 * by reference unchanged, so the knowledge base, indexing flag, status text, label, selection,
 * category and item list shown by the UI are the same objects that call works on.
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
 * targets is forwarded as given, with no filtering here, so an empty list or one with duplicate
 * items reaches reindexKnowledgeItems unchanged. jobs stays a read-only State, unlike the other
 * MutableState parameters.
 */
internal suspend fun reindexKnowledgeTargetsAction(
    targets: List<KnowledgeItem>,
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
    targets = targets,
)
