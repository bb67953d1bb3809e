/*
 * Describes an assistant profile: its identity and display data, the system prompt, and per-agent
 * switches, with web search on and URL context and memory off unless set.
 */
package com.lanrania.aispace.data

data class Agent(
    val id: String,
    val name: String,
    val description: String,
    val systemPrompt: String,
    val category: String,
    val iconResId: Int,
    val emoji: String,
    val enableWebSearch: Boolean = true,
    val enableUrlContext: Boolean = false,
    val enableMemory: Boolean = false,
    val knowledgeRecognition: String = "",
    val mcpMode: String = "manual",
    val allowedTools: Set<String> = emptySet(),
    val reasoningEffort: String? = null
)
