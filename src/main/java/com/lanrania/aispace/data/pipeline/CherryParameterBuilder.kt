/*
 * Turns the current repository settings, the resolved model and an optional assistant into one
 * CherryPipelineParams. Every build call rereads the repository, so each request reflects the
 * latest settings.
 */
package com.lanrania.aispace.data.pipeline

import com.lanrania.aispace.data.Agent
import com.lanrania.aispace.data.ModelRequestResolver
import com.lanrania.aispace.data.Repository

/**
 * 参数构建：把设置里的用户选项合并为本次请求的最终参数。
 */
internal class CherryParameterBuilder(private val repository: Repository) {
    fun build(assistant: Agent?): CherryPipelineParams {
        val settings = repository.getAssistantRequestSettings()
        val request = ModelRequestResolver.resolve(repository)
        // 用名称+apiCode 判定模型是否具备推理能力
        val modelHint = "${request.modelInfo.displayName} ${request.modelInfo.apiCode}".lowercase()
        // This is a plain substring match: "DeepSeek Chat deepseek-chat" lowercases to a hint
        // containing "deepseek", so that model counts as capable. Short tokens like "o1" also
        // match inside any longer word.
        val modelCapableThinking = listOf("thinking", "reasoning", "o1", "o3", "r1", "deepseek")
            .any { modelHint.contains(it) }
        // The assistant's own effort wins; a null assistant or a null effort falls back to the
        // stored setting.
        val reasoningEffort = assistant?.reasoningEffort ?: settings.reasoningEffort
        // Reasoning turns on with any effort or a capable model. A null assistant enables
        // knowledge search, since null is not "off", but disables memory search. MCP needs all
        // three conditions.
        return CherryPipelineParams(
            enableReasoning = reasoningEffort != null || modelCapableThinking,
            reasoningEffort = reasoningEffort,
            webSearchPlan = repository.resolveWebSearchPlan(),
            enableKnowledgeSearch = assistant?.knowledgeRecognition != "off",
            enableMemorySearch = repository.globalMemoryEnabled && assistant?.enableMemory == true,
            enableMcp = repository.getRuntimeMcpConfig()?.enabled == true &&
                repository.mcpToolsEnabled &&
                repository.getMcpServerUrls().isNotEmpty()
        )
    }

    companion object {
        // 工具调用超时（毫秒）
        const val TOOL_TIMEOUT_MS = 2000L
    }
}
