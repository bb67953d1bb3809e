/*
 * Holds an assistant's id, name and system prompt as plain values.
 */
package com.lanrania.aispace.data

data class BuiltInAssistantDefaults(
    val assistantId: String,
    val name: String,
    val systemPrompt: String
)
