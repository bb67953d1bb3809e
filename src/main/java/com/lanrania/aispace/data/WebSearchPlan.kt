package com.lanrania.aispace.data

/** How a chat request searches the web: not at all, through the model's own search, or a provider. */
sealed class WebSearchPlan {
    data object Off : WebSearchPlan()
    data object BuiltIn : WebSearchPlan()

    /** A SearXNG-style service: GET {baseUrl}/search?format=json&q=… */
    data class Provider(val baseUrl: String, val apiKey: String, val resultCount: Int, val timeoutSec: Int) : WebSearchPlan()
}

/** The chat's MCP switch, as its MCP dialog sets it. */
data class RuntimeMcpConfig(val enabled: Boolean = false)

/** Request settings for every assistant that sets none of its own. */
data class AssistantRequestSettings(val reasoningEffort: String? = null)

/** One remembered fact of the user's, for every conversation whose assistant uses memory. */
data class GlobalMemory(val id: String = "", val text: String = "", val createdAt: Long = 0L)
