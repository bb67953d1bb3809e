/*
 * Deletes a chosen batch of history file items through the repository, then brings the screen's
 * shared Compose state into line. The four states are written only after deleteFileItems returns,
 * so if it throws, the list, selection, pending targets and menu stay unchanged.
 */
package com.lanrania.aispace.screens.files

import androidx.compose.runtime.MutableState

import com.lanrania.aispace.data.Repository

/**
 * 删除已选文件，并更新 UI 列表状态。
 */
class DeleteSelectedFiles(
    private val repository: Repository,
    private val targets: List<HistoryFileItem>,
    private val assistantId: String,
    private val allItemsState: MutableState<List<HistoryFileItem>>,
    private val selectedIdsState: MutableState<Set<String>>,
    private val deleteTargetsState: MutableState<List<HistoryFileItem>>,
    private val actionMenuState: MutableState<FileActionMenuState?>
) {
    suspend operator fun invoke() {
        deleteFileItems(repository, targets, assistantId)
        val deleteIds = targets.map { it.id }.toSet()
        allItemsState.value = allItemsState.value.filterNot { it.id in deleteIds }
        // Set minus set removes only the deleted ids, so items selected but not deleted stay
        // selected.
        selectedIdsState.value = selectedIdsState.value - deleteIds
        deleteTargetsState.value = emptyList()
        actionMenuState.value = null
    }
}
