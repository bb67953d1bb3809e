/*
 * Carries the knowledge items selected for a single delete request.
 */
package com.lanrania.aispace.screens.knowledge

internal data class KnowledgeDeleteRequest(
    val items: List<KnowledgeItem>
)
