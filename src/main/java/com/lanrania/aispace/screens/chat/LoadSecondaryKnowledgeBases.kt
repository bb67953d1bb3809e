/*
 * This helper is private, so only code in this file can call it. It replaces the given Compose
 * state with the repository's current list of knowledge bases.
 */
package com.lanrania.aispace.screens.chat

import androidx.compose.runtime.MutableState

import com.lanrania.aispace.data.KnowledgeBaseDto
import com.lanrania.aispace.data.Repository

private suspend fun loadSecondaryKnowledgeBases(repository: Repository, knowledgeBases: MutableState<List<KnowledgeBaseDto>>) {
    knowledgeBases.value = repository.listKnowledgeBases()
}
