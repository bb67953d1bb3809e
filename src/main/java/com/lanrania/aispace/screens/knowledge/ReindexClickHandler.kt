/*
 * Wraps the reindex action for one knowledge item as a plain no-argument callback that a click
 * listener can hold. Each call checks the knowledge model synchronously first. Only if that check
 * passes does it launch reindexKnowledgeItems in the given scope. The launched call gets the
 * screen's shared state holders and a list holding just this item.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the state holders themselves rather than their values, so the launched coroutine reads and
 * writes the screen's current state instead of a copy taken at construction.
 */
internal class ReindexClickHandler(
    private val scope: CoroutineScope,
    private val repository: Repository,
    private val kb: MutableState<KnowledgeBaseDto>,
    private val modelRequirementIssue: MutableState<ModelRequirementIssue?>,
    private val item: KnowledgeItem,
    private val context: Context,
    private val jobs: State<List<KnowledgeIndexJobDto>>,
    private val isIndexing: MutableState<Boolean>,
    private val batchStatusText: MutableState<String?>,
    private val indexingLabel: MutableState<String>,
    private val selectedIds: MutableState<Set<String>>,
    private val selectedCategory: MutableState<KnowledgeCategory>,
    private val items: MutableState<List<KnowledgeItem>>
) : () -> Unit {
    override fun invoke() {
        // Reindexing needs a usable knowledge model; bail out otherwise
        if (!ensureKnowledgeModelReady(repository, kb, modelRequirementIssue)) {
            return
        }
        // The check above runs before this launch, so no coroutine starts when the model is not
        // ready.
        scope.launch {
            // The routine accepts a list of targets; here it is always this handler's single item,
            // while the selection and category holders are still passed through.
            reindexKnowledgeItems(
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
                targets = listOf(item)
            )
        }
    }
}
