/*
 * Holds the per-request options that CherryParameterBuilder computes once, which decide the
 * reasoning, web, knowledge, memory and MCP steps.
 */
package com.lanrania.aispace.data.pipeline

import com.lanrania.aispace.data.WebSearchPlan

internal data class CherryPipelineParams(
    val enableReasoning: Boolean,
    val reasoningEffort: String?,
    val webSearchPlan: WebSearchPlan,
    val enableKnowledgeSearch: Boolean,
    val enableMemorySearch: Boolean,
    val enableMcp: Boolean
)
