/*
 * Describes a named tool with a source label that runs a query string against the request context.
 */
package com.lanrania.aispace.data.pipeline

internal interface CherryTool {
    val name: String
    val source: String
    suspend fun execute(query: String, ctx: CherryRequestContext): CherryToolResult
}
