// Stand-in for the model servers the app talks to (OpenAI-compatible, Anthropic and Gemini chat,
// streamed and whole, embeddings and image generation), for tests and the start command. It runs
// in-process on 127.0.0.1 with a free port. Replies are computed from the request, as a plain
// stand-in for a model: an echo of the last user message, behind a <think> block when the model
// name asks for reasoning; images are solid squares coloured by the prompt. It also serves a
// small site of its own under /site/ (pages to index and crawl), a SearXNG-style /search over it,
// and an MCP JSON-RPC endpoint at /mcp with one tool that counts words. A chat request that asks for
// the provider's own web search gets a reply that also names the site's best-matching page. For the
// remote terminal it is a plain line server on its own loopback port (terminalPort), not a machine
// that runs commands: the first line names the user, and each later line is answered with one line
// that names it.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Base64
import javax.imageio.ImageIO
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sqrt

class StandInServer(private val apiKey: String) : AutoCloseable {
    companion object {
        /** The small site it serves under /site/: page to (title, body). */
        val SITE = mapOf(
            "index.html" to ("Harbor Bakery" to "Welcome to Harbor Bakery by the old port. <a href=\"about.html\">About us</a> " +
                "<a href=\"menu.html#today\">Menu</a> <a href=\"https://elsewhere.example/\">Elsewhere</a>"),
            "about.html" to ("About the bakery" to "Harbor Bakery was founded in 1952 by a fisherman who loved baking bread at dawn."),
            "menu.html" to ("Menu" to "Croissants, cinnamon rolls and dark rye loaves, baked fresh every morning.")
        )
    }

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** The bodies of the requests received, in order, for tests to inspect. */
    val requests = CopyOnWriteArrayList<JsonObject>()

    private val terminal = java.net.ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress())

    /** The port of the terminal line server. */
    val terminalPort: Int get() = terminal.localPort

    init {
        Thread {
            while (!terminal.isClosed) {
                val socket = runCatching { terminal.accept() }.getOrNull() ?: break
                Thread {
                    socket.use {
                        val reader = it.getInputStream().bufferedReader()
                        val writer = it.getOutputStream().bufferedWriter()
                        val user = reader.readLine() ?: return@use
                        writer.write("Welcome, $user\n")
                        writer.flush()
                        generateSequence { reader.readLine() }.forEach { line ->
                            writer.write("$user@stand-in:~$ $line -> ${line.split(Regex("\\s+")).count { word -> word.isNotEmpty() }} words\n")
                            writer.flush()
                        }
                    }
                }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    override fun close() {
        server.stop(0)
        terminal.close()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.query.orEmpty()
        SITE[path.removePrefix("/site/")]?.takeIf { path.startsWith("/site/") }?.let { (title, body) ->
            return sendHtml(exchange, "<html><head><title>$title</title></head><body>$body</body></html>")
        }
        val body = JsonParser.parseString(exchange.requestBody.reader().readText().ifBlank { "{}" }).asJsonObject
        requests.add(body)
        if (path == "/search") return sendJson(exchange, 200, mapOf("results" to search(java.net.URLDecoder.decode(Regex("q=([^&]*)").find(query)?.groupValues?.get(1).orEmpty(), "UTF-8"))))
        if (path == "/mcp") return mcp(exchange, body)
        val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?: exchange.requestHeaders.getFirst("x-api-key")
            ?: Regex("key=([^&]*)").find(query)?.groupValues?.get(1)
        if (key != apiKey) return sendJson(exchange, 401, mapOf("error" to mapOf("message" to "Invalid API key")))
        val model = body.get("model")?.asString ?: path.substringAfter("/models/").substringBefore(':')
        if (model == "broken") return sendJson(exchange, 500, mapOf("error" to mapOf("message" to "upstream crashed")))
        val stream = body.get("stream")?.asBoolean == true || path.endsWith(":streamGenerateContent")
        // The provider's own web search, as OpenAI-compatible, Anthropic and Gemini requests ask for it.
        val webSearch = body.has("web_search_options") || body.getAsJsonArray("tools")?.any { tool ->
            tool.asJsonObject.let { it.has("google_search") || it.get("type")?.asString?.startsWith("web_search") == true }
        } == true
        when {
            path.endsWith("/embeddings") -> sendJson(exchange, 200, mapOf("data" to body.getAsJsonArray("input").map {
                mapOf("embedding" to embed(it.asString))
            }))
            path.endsWith("/images/generations") -> {
                val prompt = body.get("prompt").asString
                val (width, height) = body.get("size").asString.split("x").map { it.toInt().coerceIn(1, 64) }
                sendJson(exchange, 200, mapOf("data" to (0 until body.get("n").asInt).map { index ->
                    mapOf("b64_json" to Base64.getEncoder().encodeToString(png(prompt, index, width, height)))
                }))
            }
            path.endsWith("/chat/completions") -> {
                val reply = reply(model, lastUserText(body.getAsJsonArray("messages").map { it.asJsonObject }, "content"), webSearch)
                if (!stream) return sendJson(exchange, 200, mapOf("choices" to listOf(mapOf("message" to mapOf("role" to "assistant", "content" to reply)))))
                sendEvents(exchange, pieces(reply).map { null to mapOf("choices" to listOf(mapOf("delta" to mapOf("content" to it)))) }, "[DONE]")
            }
            path.endsWith("/messages") -> {
                val reply = reply(model, lastUserText(body.getAsJsonArray("messages").map { it.asJsonObject }, "content"), webSearch)
                if (!stream) return sendJson(exchange, 200, mapOf("content" to listOf(mapOf("type" to "text", "text" to reply))))
                val deltas = pieces(reply).map { "content_block_delta" to mapOf("type" to "content_block_delta", "delta" to mapOf("type" to "text_delta", "text" to it)) }
                val end = if ("overloaded" in model) {
                    "error" to mapOf("type" to "error", "error" to mapOf("type" to "overloaded_error", "message" to "Overloaded"))
                } else {
                    "message_stop" to mapOf("type" to "message_stop")
                }
                sendEvents(exchange, deltas.take(1).takeIf { "overloaded" in model } ?: deltas, null, end)
            }
            path.contains(":generateContent") || path.contains(":streamGenerateContent") -> {
                val contents = body.getAsJsonArray("contents").map { it.asJsonObject }
                val reply = reply(model, lastUserText(contents, "parts"), webSearch)
                fun candidate(text: String) = mapOf("candidates" to listOf(mapOf("content" to mapOf("role" to "model", "parts" to listOf(mapOf("text" to text))))))
                if (!stream) return sendJson(exchange, 200, candidate(reply))
                sendEvents(exchange, pieces(reply).map { null to candidate(it) }, null)
            }
            else -> sendJson(exchange, 404, mapOf("error" to mapOf("message" to "no route $path")))
        }
    }

    /** SearXNG-style results: the site's pages sharing words with the query, most shared first. */
    private fun search(query: String): List<Map<String, String>> {
        fun words(text: String) = text.lowercase().split(Regex("\\W+")).filter { it.length > 2 }.toSet()
        val queryWords = words(query)
        return SITE.map { (page, content) -> Triple(page, content, (words(content.first + " " + content.second) intersect queryWords).size) }
            .filter { it.third > 0 }
            .sortedByDescending { it.third }
            .map { (page, content) -> mapOf("title" to content.first, "url" to "$baseUrl/site/$page", "content" to content.second.replace(Regex("<[^>]+>"), "")) }
    }

    /** An MCP server over JSON-RPC with one tool, word_count, that counts the words of its text. */
    private fun mcp(exchange: HttpExchange, body: JsonObject) {
        val result: Any = when (body.get("method")?.asString) {
            "initialize" -> {
                exchange.responseHeaders.add("Mcp-Session-Id", "stand-in-session")
                mapOf("protocolVersion" to "2025-03-26", "capabilities" to mapOf("tools" to emptyMap<String, Any>()), "serverInfo" to mapOf("name" to "stand-in", "version" to "1"))
            }
            "tools/list" -> mapOf("tools" to listOf(mapOf(
                "name" to "word_count", "description" to "Counts the words of a text",
                "inputSchema" to mapOf("type" to "object", "properties" to mapOf("text" to mapOf("type" to "string")), "required" to listOf("text"))
            )))
            "tools/call" -> {
                val text = body.getAsJsonObject("params").getAsJsonObject("arguments").get("text").asString
                mapOf("content" to listOf(mapOf("type" to "text", "text" to "${text.split(Regex("\\s+")).count { it.isNotEmpty() }} words")))
            }
            else -> return sendJson(exchange, 200, mapOf("jsonrpc" to "2.0", "id" to body.get("id"), "error" to mapOf("code" to -32601, "message" to "no such method")))
        }
        sendJson(exchange, 200, mapOf("jsonrpc" to "2.0", "id" to body.get("id"), "result" to result))
    }

    /** With webSearch, the reply also names the title of the site's page that best matches the text. */
    private fun reply(model: String, userText: String, webSearch: Boolean): String {
        val words = userText.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val found = if (webSearch) " Found on the web: ${search(userText).firstOrNull()?.get("title") ?: "nothing"}." else ""
        val answer = "You said: ${words.joinToString(" ")}$found"
        return if ("think" in model || "reason" in model) "<think>The message has ${words.size} words.</think>$answer" else answer
    }

    /** The text of the last user turn; roles "user" (OpenAI, Anthropic, Gemini). */
    private fun lastUserText(turns: List<JsonObject>, field: String): String {
        val content: JsonElement = turns.last { it.get("role")?.asString == "user" }.get(field)
        return if (content.isJsonPrimitive) content.asString
        else content.asJsonArray.mapNotNull { it.asJsonObject.get("text")?.asString }.joinToString(" ")
    }

    /** The reply cut after each space, so a stream carries several chunks. */
    private fun pieces(text: String): List<String> = Regex("\\S+\\s*|\\s+").findAll(text).map { it.value }.toList()

    /** A hashed bag-of-words vector, normalised, so that texts sharing words lie close. */
    private fun embed(text: String): List<Float> {
        val vector = FloatArray(64)
        text.lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }.forEach { vector[Math.floorMod(it.hashCode(), 64)] += 1f }
        val norm = sqrt(vector.sumOf { (it * it).toDouble() }).toFloat().takeIf { it > 0f } ?: 1f
        return vector.map { it / norm }
    }

    /** A solid PNG whose colour comes from the prompt and the image's number, at most 64 px a side. */
    private fun png(prompt: String, index: Int, width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color((prompt.hashCode() + index * 0x404040) and 0xFFFFFF)
        graphics.fillRect(0, 0, width, height)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun sendHtml(exchange: HttpExchange, html: String) {
        val bytes = html.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun sendJson(exchange: HttpExchange, code: Int, payload: Any) {
        val bytes = gson.toJson(payload).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Server-sent events: each (event name or null, payload), then an optional raw data line. */
    private fun sendEvents(exchange: HttpExchange, events: List<Pair<String?, Any>>, finalData: String?, last: Pair<String, Any>? = null) {
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        (events + listOfNotNull(last)).forEach { (name, payload) ->
            if (name != null) out.write("event: $name\n".toByteArray())
            out.write("data: ${gson.toJson(payload)}\n\n".toByteArray())
            out.flush()
        }
        if (finalData != null) out.write("data: $finalData\n\n".toByteArray())
        out.flush()
    }
}
