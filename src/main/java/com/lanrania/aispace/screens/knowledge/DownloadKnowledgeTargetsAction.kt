/*
 * Forwards the given items, context and selection state to downloadKnowledgeItems; an empty list
 * is passed on as is.
 */
package com.lanrania.aispace.screens.knowledge

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun downloadKnowledgeTargetsAction(
    targets: List<KnowledgeItem>,
    context: Context,
    selectedIds: MutableState<Set<String>>,
) = downloadKnowledgeItems(context, selectedIds, targets)
