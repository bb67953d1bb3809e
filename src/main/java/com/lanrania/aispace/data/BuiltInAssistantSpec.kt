/*
 * Pairs an id, category and emoji with Int keys for name, description and prompt.
 */
package com.lanrania.aispace.data

data class BuiltInAssistantSpec(
    val id: String,
    val nameRes: Int,
    val descriptionRes: Int,
    val promptRes: Int,
    val category: AssistantCategory,
    val emoji: String
)
