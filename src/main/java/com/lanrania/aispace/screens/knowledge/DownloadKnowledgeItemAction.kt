/*
 * Wraps one knowledge item in a single-element list so a lone download takes the same
 * downloadKnowledgeItems path as a batch.
 */
package com.lanrania.aispace.screens.knowledge

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun downloadKnowledgeItemAction(
    item: KnowledgeItem,
    context: Context,
    selectedIds: MutableState<Set<String>>,
) = downloadKnowledgeItems(context, selectedIds, listOf(item))
