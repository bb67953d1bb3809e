/*
 * Fetches the repository's knowledge bases and stores them in Compose state, so anything reading
 * that state recomposes.
 */
package com.lanrania.aispace.screens.chat

import androidx.compose.runtime.MutableState

import com.lanrania.aispace.data.KnowledgeBaseDto
import com.lanrania.aispace.data.Repository

internal suspend fun loadKnowledgeBases(repository: Repository, knowledgeBases: MutableState<List<KnowledgeBaseDto>>) {
    knowledgeBases.value = repository.listKnowledgeBases()
}
