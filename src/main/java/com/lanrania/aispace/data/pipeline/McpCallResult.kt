/*
 * Holds the result of an MCP call: whether it succeeded, plus its output text.
 */
package com.lanrania.aispace.data.pipeline

data class McpCallResult(
    val success: Boolean,
    val outputText: String
)
