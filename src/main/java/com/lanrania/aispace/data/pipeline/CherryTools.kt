/*
 * Runs the pipeline's tools over the network: a search against a SearXNG-style JSON endpoint, and
 * tool calls to MCP servers as JSON-RPC over HTTP. WebSearchTool and McpTool implement
 * CherryTool.execute and return a CherryToolResult, whose preview, prompt context and citations
 * runTool reports and the plugins add to the prompt. McpClient keeps a session id and a request
 * counter across its calls. listTools initializes the session first, while callTool does not, so
 * callTool relies on listTools having run on the same client. FailedTool sends an unreachable
 * server's error down the same reporting path.
 */
package com.lanrania.aispace.data.pipeline

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanrania.aispace.data.OnlineHttpClientProvider
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.data.WebCitation
import com.lanrania.aispace.data.WebSearchPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/** A SearXNG-style search: its results become citations and a numbered list for the prompt. */
internal class WebSearchTool(private val plan: WebSearchPlan.Provider) : CherryTool {
    override val name = "web_search"
    override val source: String = plan.baseUrl

    override suspend fun execute(query: String, ctx: CherryRequestContext): CherryToolResult = withContext(Dispatchers.IO) {
        val url = (plan.baseUrl.trimEnd('/') + "/search").toHttpUrl().newBuilder()
            .addQueryParameter("q", query).addQueryParameter("format", "json").build()
        val request = Request.Builder().url(url).apply { if (plan.apiKey.isNotBlank()) header("Authorization", "Bearer ${plan.apiKey}") }.build()
        // Copies the shared client with a call timeout of the plan's seconds, so one slow search
        // cannot take longer than the user's setting.
        val client = OnlineHttpClientProvider.get(false, ctx.repository.debugMode).newBuilder()
            .callTimeout(plan.timeoutSec.toLong(), TimeUnit.SECONDS).build()
        // A non-2xx status leaves the withContext block early with a failed result whose preview
        // is "HTTP <code>".
        val body = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext CherryToolResult(false, "HTTP ${response.code}", "")
            response.body?.string().orEmpty()
        }
        // A body that is not a JSON object with a "results" array throws here, and runTool catches
        // it. Only the first resultCount results are kept, and a missing title, url or content
        // becomes an empty string.
        val citations = JsonParser.parseString(body).asJsonObject.getAsJsonArray("results").take(plan.resultCount).map {
            val result = it.asJsonObject
            WebCitation(result.get("title")?.asString.orEmpty(), result.get("url")?.asString.orEmpty(), result.get("content")?.asString.orEmpty())
        }
        val context = citations.mapIndexed { index, c -> "[${index + 1}] ${c.title} (${c.url}): ${c.snippet}" }.joinToString("\n")
        // Zero results count as a failure, so WebSearchPlugin then sets no citations and adds no
        // context. The preview is the titles joined by commas.
        CherryToolResult(citations.isNotEmpty(), citations.joinToString(", ") { it.title }, context, citations)
    }
}

/** A tool an MCP server lists: its name and the argument its input takes the question as. */
internal data class McpToolInfo(val name: String, val argument: String)

/**
 * An MCP server over streamable HTTP: JSON-RPC requests after `initialize`, answered as JSON or as
 * server-sent events.
 */
internal class McpClient(private val repository: Repository, private val url: String) {
    private val gson = Gson()
    /**
     * Taken from the server's Mcp-Session-Id response header and sent back on every later request.
     */
    private var sessionId: String? = null
    /**
     * JSON-RPC request ids. The initialize request gets 1, tools/list gets 2, and so on.
     */
    private var nextId = 1

    private suspend fun call(method: String, params: Map<String, Any>): JsonObject = withContext(Dispatchers.IO) {
        val body = gson.toJson(mapOf("jsonrpc" to "2.0", "id" to nextId++, "method" to method, "params" to params))
        val request = Request.Builder().url(url)
            .header("Accept", "application/json, text/event-stream")
            .apply { sessionId?.let { header("Mcp-Session-Id", it) } }
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        OnlineHttpClientProvider.get(false, repository.debugMode).newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            response.header("Mcp-Session-Id")?.let { sessionId = it }
            val text = response.body?.string().orEmpty()
            // A body that begins with "{" is plain JSON. Any other body is read as server-sent
            // events, and the payload of its first "data:" line is parsed; first throws if no such
            // line exists.
            val json = if (text.trimStart().startsWith("{")) text
            else text.lineSequence().first { it.startsWith("data:") }.removePrefix("data:")
            val reply = JsonParser.parseString(json).asJsonObject
            // A JSON-RPC error object becomes an exception carrying its message, or the whole
            // object when it has no message.
            reply.getAsJsonObject("error")?.let { throw IllegalStateException(it.get("message")?.asString ?: it.toString()) }
            reply.getAsJsonObject("result")
        }
    }

    private suspend fun ensureInitialized() {
        // initialize is sent at most once per client: it is skipped once a session id exists or
        // any request has gone out. A failed initialize has still advanced nextId, so it is not
        // sent again.
        if (sessionId != null || nextId > 1) return
        call("initialize", mapOf("protocolVersion" to "2025-03-26", "capabilities" to emptyMap<String, Any>(), "clientInfo" to mapOf("name" to "LanraNia", "version" to "1.0")))
    }

    suspend fun listTools(): List<McpToolInfo> {
        ensureInitialized()
        // Each tool's argument name is the first property of its input schema, or "query" when the
        // schema has none. callTool passes the question as that one argument.
        return call("tools/list", emptyMap()).getAsJsonArray("tools").map { it.asJsonObject }.map { tool ->
            val properties = tool.getAsJsonObject("inputSchema")?.getAsJsonObject("properties")
            McpToolInfo(tool.get("name").asString, properties?.keySet()?.firstOrNull() ?: "query")
        }
    }

    suspend fun callTool(tool: McpToolInfo, input: String): McpCallResult {
        val result = call("tools/call", mapOf("name" to tool.name, "arguments" to mapOf(tool.argument to input)))
        // Joins the text parts of the content array with newlines and skips parts that have no
        // text.
        val text = result.getAsJsonArray("content")?.mapNotNull { it.asJsonObject.get("text")?.asString }?.joinToString("\n").orEmpty()
        // The call succeeds unless the result sets isError to true, so a missing isError counts as
        // success.
        return McpCallResult(result.get("isError")?.asBoolean != true, text)
    }
}

/** One MCP tool, run on the question. */
internal class McpTool(private val client: McpClient, private val tool: McpToolInfo) : CherryTool {
    override val name = tool.name
    override val source = "mcp"

    override suspend fun execute(query: String, ctx: CherryRequestContext): CherryToolResult {
        val result = client.callTool(tool, query)
        // The prompt context is prefixed with the tool's name, e.g. "weather: Sunny".
        return CherryToolResult(result.success, result.outputText, "${tool.name}: ${result.outputText}")
    }
}

/** Stands for the tools of a server that could not be reached, so that the failure is reported. */
internal class FailedTool(override val source: String, private val error: String) : CherryTool {
    override val name = "mcp"

    /**
     * Always fails with the stored error, so runTool reports a ToolError with the server URL as
     * its source.
     */
    override suspend fun execute(query: String, ctx: CherryRequestContext) = CherryToolResult(false, error, "")
}
