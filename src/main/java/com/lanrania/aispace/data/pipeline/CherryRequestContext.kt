package com.lanrania.aispace.data.pipeline

import com.lanrania.aispace.data.Agent
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.data.WebCitation
import com.lanrania.aispace.data.model.ChatEvent

/**
 * One chat request as the plugins see it: the user's text, the system prompt they add context
 * to, and a way to report sources and tool calls into the reply.
 */
internal class CherryRequestContext(
    val repository: Repository,
    val conversationId: String,
    val assistant: Agent?,
    val params: CherryPipelineParams,
    val query: String,
    var systemPrompt: String,
    val report: suspend (ChatEvent) -> Unit
) {
    var citations: List<WebCitation> = emptyList()

    /** Whether the provider is asked for the model's own web search. */
    var builtInWebSearch = false

    /** Appends a block of context, under its introduction, to the system prompt. */
    fun addContext(intro: String, body: String) {
        systemPrompt = listOf(systemPrompt, "$intro\n$body").filter { it.isNotBlank() }.joinToString("\n\n")
    }
}
