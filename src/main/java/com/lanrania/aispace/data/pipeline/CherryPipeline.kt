package com.lanrania.aispace.data.pipeline

import com.lanrania.aispace.R
import com.lanrania.aispace.data.WebSearchPlan
import com.lanrania.aispace.data.model.ChatEvent
import kotlinx.coroutines.withTimeout
import java.util.UUID

/** The plugins a chat request passes through, in order, before and after its reply. */
internal class CherryPipeline(private val plugins: List<CherryPlugin> = listOf(KnowledgePlugin, WebSearchPlugin, McpPlugin, MemoryPlugin, ReasoningPlugin)) {
    suspend fun prepare(ctx: CherryRequestContext) {
        plugins.forEach { it.onRequestStart(ctx) }
        plugins.forEach { it.transformParams(ctx) }
    }

    suspend fun finish(ctx: CherryRequestContext) = plugins.forEach { it.onRequestEnd(ctx) }
}

/** A plugin that only adds to the request. */
internal abstract class ContextPlugin : CherryPlugin {
    override suspend fun onRequestStart(ctx: CherryRequestContext) = Unit
    override suspend fun onRequestEnd(ctx: CherryRequestContext) = Unit
}

/** Runs a tool, reported as ToolStart then ToolResult or ToolError, within TOOL_TIMEOUT_MS. */
internal suspend fun runTool(tool: CherryTool, ctx: CherryRequestContext): CherryToolResult? {
    val id = UUID.randomUUID().toString()
    ctx.report(ChatEvent.ToolStart(id, tool.name, tool.source, ctx.query))
    val result = runCatching { withTimeout(CherryParameterBuilder.TOOL_TIMEOUT_MS) { tool.execute(ctx.query, ctx) } }
        .getOrElse { CherryToolResult(false, it.message ?: it.javaClass.simpleName, "") }
    ctx.report(
        if (result.success) ChatEvent.ToolResult(id, tool.name, tool.source, result.preview)
        else ChatEvent.ToolError(id, tool.name, tool.source, result.preview)
    )
    return result.takeIf { it.success }
}

/** The passages of the conversation's chosen knowledge bases closest to the question. */
internal object KnowledgePlugin : ContextPlugin() {
    override suspend fun transformParams(ctx: CherryRequestContext) {
        if (!ctx.params.enableKnowledgeSearch || ctx.query.isBlank()) return
        val bases = ctx.repository.getConversationKbSelection(ctx.conversationId)
        if (bases.isEmpty()) return
        val hits = runCatching { ctx.repository.searchKnowledge(bases, ctx.query) }.getOrDefault(emptyList())
        if (hits.isEmpty()) return
        val body = hits.joinToString("\n") { ctx.repository.context.getString(R.string.knowledge_context_snippet, it.itemTitle, it.text) }
        ctx.addContext(ctx.repository.context.getString(R.string.chat_pipeline_knowledge_context_intro), body)
    }
}

/**
 * Searches the web through the configured service, whose results become the reply's sources, or
 * asks the provider for the model's own search.
 */
internal object WebSearchPlugin : ContextPlugin() {
    override suspend fun transformParams(ctx: CherryRequestContext) {
        val plan = ctx.params.webSearchPlan
        if (plan == WebSearchPlan.Off || !ctx.repository.isConversationWebSearchOn(ctx.conversationId, ctx.assistant)) return
        if (plan !is WebSearchPlan.Provider) {
            ctx.builtInWebSearch = true
            return
        }
        if (ctx.query.isBlank()) return
        val result = runTool(WebSearchTool(plan), ctx) ?: return
        ctx.citations = result.citations
        ctx.report(ChatEvent.SourcesResolved(result.citations))
        ctx.addContext(ctx.repository.context.getString(R.string.web_search_context_intro), result.promptContext)
    }
}

/** Runs the MCP servers' tools on the question (those the assistant allows); their output becomes context. */
internal object McpPlugin : ContextPlugin() {
    override suspend fun transformParams(ctx: CherryRequestContext) {
        if (!ctx.params.enableMcp || ctx.query.isBlank()) return
        val allowed = ctx.assistant?.allowedTools.orEmpty()
        val outputs = ctx.repository.getMcpServerUrls().flatMap { url ->
            val client = McpClient(ctx.repository, url)
            val tools = runCatching { client.listTools() }.getOrElse { error ->
                runTool(FailedTool(url, error.message ?: error.javaClass.simpleName), ctx)
                emptyList()
            }
            tools.filter { allowed.isEmpty() || it.name in allowed }.mapNotNull { runTool(McpTool(client, it), ctx)?.promptContext }
        }
        if (outputs.isNotEmpty()) ctx.addContext(ctx.repository.context.getString(R.string.chat_pipeline_mcp_context_intro), outputs.joinToString("\n"))
    }
}

/** The user's remembered facts. */
internal object MemoryPlugin : ContextPlugin() {
    override suspend fun transformParams(ctx: CherryRequestContext) {
        if (!ctx.params.enableMemorySearch) return
        val memories = ctx.repository.getGlobalMemories()
        if (memories.isEmpty()) return
        ctx.addContext(ctx.repository.context.getString(R.string.chat_pipeline_memory_context_intro), memories.joinToString("\n") { "- ${it.text}" })
    }
}

/** Asks for reasoning of the effort the assistant or the settings give. */
internal object ReasoningPlugin : ContextPlugin() {
    override suspend fun transformParams(ctx: CherryRequestContext) {
        val effort = ctx.params.reasoningEffort ?: return
        if (!ctx.params.enableReasoning) return
        ctx.systemPrompt = listOf(ctx.systemPrompt, ctx.repository.context.getString(R.string.chat_reasoning_directive, effort))
            .filter { it.isNotBlank() }.joinToString("\n\n")
    }
}
