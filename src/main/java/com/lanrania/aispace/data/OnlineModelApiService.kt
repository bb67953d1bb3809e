/*
 * Sends chat, embedding and image requests to online model providers over OkHttp and turns the
 * replies into text, vectors, bytes or ChatEvent streams. Chat messages first pass through
 * preprocessMessagesBody, which inlines local images as data URLs. A per-provider builder then
 * shapes the request: Anthropic messages, Gemini generateContent, or OpenAI-compatible chat
 * completions for every other type. Whole replies go to call objects that are handed this service.
 * Streamed replies are read line by line by streamDataLines or streamAnthropicBody inside a
 * callbackFlow. Failures become user-facing text through ModelErrorParser: returned, sent as
 * ChatEvent.Error, or thrown as IllegalStateException.
 */
package com.lanrania.aispace.data

import com.lanrania.aispace.R
import com.lanrania.aispace.data.model.ChatEvent
import com.lanrania.aispace.network.ContentItem
import com.lanrania.aispace.network.ImageUrl
import com.lanrania.aispace.network.Message
import com.lanrania.aispace.utils.ImageUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Keeps no mutable state of its own. The repository supplies the debug flag for the HTTP clients
 * and the Android context used for error strings and image conversion.
 */
internal class OnlineModelApiService(val repository: Repository) {

    /** An OpenAI-compatible chat completions request, ready to send. */
    class PreparedOpenAiRequest(val request: Request)

    /**
     * One Gson instance serializes every request body built from plain maps and lists.
     */
    private val gson = Gson()
    private val jsonType = "application/json".toMediaType()

    /**
     * Looked up on every request with the current repository.debugMode, not held in a field, so
     * each request gets the client matching the streaming flag and the debug setting at that
     * moment.
     */
    private fun client(streaming: Boolean) = OnlineHttpClientProvider.get(streaming, repository.debugMode)

    /** One whole reply; failures come back as error text. */
    suspend fun getAIResponse(messages: List<Message>, modelInfo: ModelInfo): String = withContext(Dispatchers.IO) {
        /**
         * Any exception, including those thrown while preprocessing images or building the
         * request, is returned as error text instead of propagating to the caller.
         */
        try {
            val prepared = preprocessMessagesBody(messages)
            when (modelInfo.type) {
                // Each call object is invoked as a function, and its result is the reply text.
                ProviderType.ANTHROPIC -> AnthropicResponseCall(client(false), anthropicRequest(prepared, modelInfo, false), this@OnlineModelApiService)()
                ProviderType.GEMINI -> GeminiResponseCall(client(false), geminiRequest(prepared, modelInfo, false), this@OnlineModelApiService)()
                else -> AiResponseCall(client(false), prepareOpenAiRequest(prepared, modelInfo, false), this@OnlineModelApiService)()
            }
        } catch (e: Exception) {
            // Both network and parsing exceptions end up here as readable text.
            ModelErrorParser.parseThrowable(e)
        }
    }

    /**
     * The reply as it streams in: chunks, then Done, or an Error that ends it. With webSearch the
     * provider is asked to search the web itself.
     */
    fun streamAIResponse(messages: List<Message>, modelInfo: ModelInfo, webSearch: Boolean = false): Flow<ChatEvent> = callbackFlow {
        // Held outside the try so that awaitClose can cancel the HTTP call if the collector stops
        // early.
        var call: Call? = null
        // The stream helpers run the call blocking inside the producer; flowOn(Dispatchers.IO)
        // keeps that work off the collector's thread.
        try {
            val prepared = preprocessMessagesBody(messages)
            when (modelInfo.type) {
                // The call is stored before it executes, so a cancellation during the blocking
                // read can reach it.
                ProviderType.ANTHROPIC -> streamAnthropicBody(client(true).newCall(anthropicRequest(prepared, modelInfo, true, webSearch)).also { call = it })
                ProviderType.GEMINI -> streamDataLines(client(true).newCall(geminiRequest(prepared, modelInfo, true, webSearch)).also { call = it }, ::geminiChunkText)
                else -> streamDataLines(client(true).newCall(prepareOpenAiRequest(prepared, modelInfo, true, webSearch).request).also { call = it }, ::openAiChunkText)
            }
        } catch (e: Exception) {
            // trySend is used because the producer may already be closed, and close() then ends
            // the flow after the error.
            trySend(ChatEvent.Error(ModelErrorParser.parseThrowable(e)))
            close()
        }
        // callbackFlow requires awaitClose. The helpers have usually closed the channel already,
        // so this mostly waits briefly, and it cancels the in-flight call when collection is
        // cancelled.
        awaitClose { call?.cancel() }
    }.flowOn(Dispatchers.IO)

    /** One embedding vector per text, in order; failures throw with the error text. */
    suspend fun getEmbeddings(texts: List<String>, modelInfo: ModelInfo): List<List<Float>> = withContext(Dispatchers.IO) {
        val base = modelInfo.baseUrl.trimEnd('/')
        if (modelInfo.type == ProviderType.GEMINI) {
            // Gemini takes one request entry per text, so the vectors come back in the same order
            // as the input texts.
            val body = mapOf("requests" to texts.map { text ->
                mapOf("model" to "models/${modelInfo.apiCode}", "content" to mapOf("parts" to listOf(mapOf("text" to text))))
            })
            // Gemini authenticates with the key as a query parameter, not a header.
            val request = Request.Builder()
                .url("$base/models/${modelInfo.apiCode}:batchEmbedContents?key=${modelInfo.apiKey}")
                .post(gson.toJson(body).toRequestBody(jsonType))
                .build()
            // The call object executes the request and turns its body or failure into the vector
            // list.
            GeminiEmbeddingsCall(client(false), request, this@OnlineModelApiService)()
        } else {
            // OpenAI-compatible embeddings send all texts as a single "input" array with bearer
            // authentication.
            val request = Request.Builder()
                .url("$base/embeddings")
                .header("Authorization", "Bearer ${modelInfo.apiKey}")
                .post(gson.toJson(mapOf("model" to modelInfo.apiCode, "input" to texts)).toRequestBody(jsonType))
                .build()
            EmbeddingsCall(client(false), request, this@OnlineModelApiService)()
        }
    }

    /**
     * The images of an OpenAI-compatible images request, as bytes: inline base64 or fetched from
     * their URLs (the `data` list, or the `images` list some providers answer). Failures throw
     * with the error text.
     */
    fun generateImages(request: ImageGenerationRequest, modelInfo: ModelInfo): List<ByteArray> {
        // Builds an OpenAI-style images body plus the extra diffusion settings (steps, guidance,
        // negative prompt, seed) that some compatible providers accept.
        val body = buildMap<String, Any> {
            put("model", modelInfo.apiCode)
            put("prompt", request.prompt)
            put("n", request.imageCount)
            // Width 1024 and height 768 give the size string "1024x768".
            put("size", "${request.width}x${request.height}")
            // Base64 output is requested so the images arrive inline. The URL download below
            // covers replies that carry links instead.
            put("response_format", "b64_json")
            // A blank negative prompt is left out of the body entirely instead of being sent as an
            // empty string.
            if (request.negativePrompt.isNotBlank()) put("negative_prompt", request.negativePrompt)
            put("num_inference_steps", request.steps)
            put("guidance_scale", request.guidanceScale)
            // The seed key is sent only when the request has one, so the provider chooses its own
            // seed otherwise.
            request.seed?.let { put("seed", it) }
        }
        val httpRequest = Request.Builder()
            .url(modelInfo.baseUrl.trimEnd('/') + "/images/generations")
            .header("Authorization", "Bearer ${modelInfo.apiKey}")
            .post(gson.toJson(body).toRequestBody(jsonType))
            .build()
        // Unlike the other entry points this is not a suspend function and switches no dispatcher,
        // so its blocking network calls must run off the main thread.
        val text = try {
            client(false).newCall(httpRequest).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // The body is read before the status check so the HTTP error text can include the
                // provider's message.
                if (!response.isSuccessful) throw IllegalStateException(ModelErrorParser.parseHttpError(response.code, response.message, text))
                text
            }
        } catch (e: java.io.IOException) {
            // Connection and read failures are rethrown with readable text, the same way HTTP
            // errors are.
            throw IllegalStateException(ModelErrorParser.parseThrowable(e))
        }
        // A non-object root, a missing "data" and "images" array, or a non-object element all give
        // null here, which becomes the parse-failure error.
        val images = runCatching {
            val root = JsonParser.parseString(text).asJsonObject
            (root.getAsJsonArray("data") ?: root.getAsJsonArray("images")).map { it.asJsonObject }
        }.getOrNull() ?: throw IllegalStateException(ModelErrorParser.normalizeUserError(repository.context.getString(R.string.error_image_generation_parse_failed)))
        // Each image is decoded from "b64_json" if present, or otherwise downloaded from its "url"
        // with a second request.
        return images.map { image ->
            image.get("b64_json")?.asString?.let { android.util.Base64.decode(it, android.util.Base64.DEFAULT) }
                ?: client(false).newCall(Request.Builder().url(image.get("url").asString).build()).execute().use { it.body!!.bytes() }
        }
    }

    /**
     * The "messages" list is serialized as is, so image parts prepared by preprocessMessagesBody
     * reach the provider.
     */
    private fun prepareOpenAiRequest(messages: List<Message>, modelInfo: ModelInfo, stream: Boolean, webSearch: Boolean = false): PreparedOpenAiRequest {
        // web_search_options is added as an empty object only when webSearch is true. Without it
        // the body has just model, messages and stream.
        val body = mapOf("model" to modelInfo.apiCode, "messages" to messages, "stream" to stream) +
            if (webSearch) mapOf("web_search_options" to emptyMap<String, Any>()) else emptyMap()
        return PreparedOpenAiRequest(
            Request.Builder()
                .url(modelInfo.baseUrl.trimEnd('/') + "/chat/completions")
                .header("Authorization", "Bearer ${modelInfo.apiKey}")
                .post(gson.toJson(body).toRequestBody(jsonType))
                .build()
        )
    }

    /** The system messages' text, for the APIs that take it apart from the turns. */
    private fun systemText(messages: List<Message>): String =
        messages.filter { it.role == "system" }.joinToString("\n\n") { textOf(it.content) }

    /**
     * System messages become the top-level "system" field and are removed from the turns. Every
     * turn's content is reduced to its text parts, so images are not sent on this path.
     */
    private fun anthropicRequest(messages: List<Message>, modelInfo: ModelInfo, stream: Boolean, webSearch: Boolean = false): Request {
        val system = systemText(messages)
        val body = buildMap<String, Any> {
            put("model", modelInfo.apiCode)
            // The token limit is fixed at 4096 for every Anthropic request.
            put("max_tokens", 4096)
            put("stream", stream)
            if (system.isNotBlank()) put("system", system)
            put("messages", messages.filter { it.role != "system" }.map { mapOf("role" to it.role, "content" to textOf(it.content)) })
            // The web search tool is attached only when webSearch is true, which lets the model
            // search on the provider side.
            if (webSearch) put("tools", listOf(mapOf("type" to "web_search_20250305", "name" to "web_search")))
        }
        // Anthropic authenticates with the x-api-key header and requires the anthropic-version
        // header on each request.
        return Request.Builder()
            .url(modelInfo.baseUrl.trimEnd('/') + "/messages")
            .header("x-api-key", modelInfo.apiKey)
            .header("anthropic-version", "2023-06-01")
            .post(gson.toJson(body).toRequestBody(jsonType))
            .build()
    }

    /**
     * Gemini has no assistant or system roles in its contents. Assistant becomes "model", any
     * other role becomes "user", and system text goes to systemInstruction.
     */
    private fun geminiRequest(messages: List<Message>, modelInfo: ModelInfo, stream: Boolean, webSearch: Boolean = false): Request {
        val system = systemText(messages)
        val body = buildMap<String, Any> {
            if (system.isNotBlank()) put("systemInstruction", mapOf("parts" to listOf(mapOf("text" to system))))
            put("contents", messages.filter { it.role != "system" }.map {
                mapOf("role" to if (it.role == "assistant") "model" else "user", "parts" to listOf(mapOf("text" to textOf(it.content))))
            })
            if (webSearch) put("tools", listOf(mapOf("google_search" to emptyMap<String, Any>())))
        }
        // The method string ends with "?" or "&" so the key parameter joins correctly, e.g.
        // ":streamGenerateContent?alt=sse&key=K" for streaming or ":generateContent?key=K"
        // otherwise.
        val method = if (stream) "streamGenerateContent?alt=sse&" else "generateContent?"
        return Request.Builder()
            .url(modelInfo.baseUrl.trimEnd('/') + "/models/${modelInfo.apiCode}:${method}key=${modelInfo.apiKey}")
            .post(gson.toJson(body).toRequestBody(jsonType))
            .build()
    }

    /** The text parts of a message's content. */
    private fun textOf(content: Any): String = when (content) {
        is List<*> -> content.mapNotNull { item ->
            when (item) {
                is ContentItem -> item.text.takeIf { item.type == "text" }
                is Map<*, *> -> (item["text"] as? String).takeIf { item["type"] == "text" }
                else -> null
            }
        }.joinToString("\n")
        else -> content.toString()
    }

    /**
     * Takes the first choice's message content. Any missing field or malformed JSON gives an empty
     * string instead of throwing.
     */
    fun extractTextFromJson(body: String): String = runCatching {
        JsonParser.parseString(body).asJsonObject.getAsJsonArray("choices")[0].asJsonObject
            .getAsJsonObject("message").get("content").asString
    }.getOrDefault("")

    /**
     * Joins only the "text" blocks of the content array, so other block types such as tool use add
     * nothing.
     */
    fun extractAnthropicText(body: String): String = runCatching {
        JsonParser.parseString(body).asJsonObject.getAsJsonArray("content")
            .map { it.asJsonObject }.filter { it.get("type")?.asString == "text" }
            .joinToString("") { it.get("text").asString }
    }.getOrDefault("")

    /**
     * Reuses the streaming chunk reader, since a whole Gemini reply has the same candidates and
     * parts shape.
     */
    fun extractGeminiText(body: String): String = runCatching { geminiChunkText(JsonParser.parseString(body).asJsonObject) }.getOrDefault("")

    /**
     * Unlike the text extractors this has no fallback: malformed JSON or a missing "data" or
     * "embedding" throws.
     */
    fun parseEmbeddingsResponse(body: String): List<List<Float>> =
        JsonParser.parseString(body).asJsonObject.getAsJsonArray("data")
            .map { item -> item.asJsonObject.getAsJsonArray("embedding").map { it.asFloat } }

    /**
     * Reads "embeddings[].values" from a Gemini batch reply and throws on the same kinds of
     * malformed input.
     */
    fun parseGeminiEmbeddings(body: String): List<List<Float>> =
        JsonParser.parseString(body).asJsonObject.getAsJsonArray("embeddings")
            .map { item -> item.asJsonObject.getAsJsonArray("values").map { it.asFloat } }

    /**
     * Only a primitive delta content counts. A null content, as in a role-only chunk, yields an
     * empty string and is then skipped.
     */
    private fun openAiChunkText(payload: JsonObject): String =
        payload.getAsJsonArray("choices")?.firstOrNull()?.asJsonObject?.getAsJsonObject("delta")
            ?.get("content")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    /**
     * All parts of the first candidate are concatenated, and a part without text contributes
     * nothing.
     */
    private fun geminiChunkText(payload: JsonObject): String =
        payload.getAsJsonArray("candidates")?.firstOrNull()?.asJsonObject?.getAsJsonObject("content")
            ?.getAsJsonArray("parts")?.joinToString("") { it.asJsonObject.get("text")?.asString.orEmpty() }.orEmpty()

    /**
     * Reads a `data:` line stream (OpenAI-compatible or Gemini SSE). It ends with Done at
     * "[DONE]" or at the end of the body, and with an Error at an error payload.
     */
    private fun ProducerScope<ChatEvent>.streamDataLines(call: Call, chunkText: (JsonObject) -> String) {
        // use closes the response and its body on every exit path, including the early returns.
        call.execute().use { response ->
            if (!response.isSuccessful) {
                // The body may be null here, and it is passed on as is to the error parser.
                trySend(ChatEvent.Error(ModelErrorParser.parseHttpError(response.code, response.message, response.body?.string())))
                close()
                return
            }
            try {
                val reader = response.body?.byteStream()?.bufferedReader()
                while (reader != null) {
                    // End of body leaves the loop normally, so the stream still finishes with
                    // Done.
                    val line = reader.readLine() ?: break
                    // Blank lines, comments and "event:" lines of SSE carry no payload and are
                    // skipped.
                    if (!line.startsWith("data:")) continue
                    val data = line.substringAfter("data:").trim()
                    if (data == "[DONE]") break
                    // An error object inside the stream ends it with an Error, and no Done is
                    // sent.
                    val error = ModelErrorParser.extractErrorFromJson(data)
                    if (error != null) {
                        trySend(ChatEvent.Error(ModelErrorParser.normalizeUserError(error)))
                        close()
                        return
                    }
                    // Lines that are not valid JSON objects are skipped instead of failing the
                    // whole stream.
                    val payload = runCatching { JsonParser.parseString(data) }.getOrNull()
                    if (payload == null || !payload.isJsonObject) continue
                    val text = chunkText(payload.asJsonObject)
                    // Chunks with no text, such as finish or metadata payloads, emit nothing.
                    if (text.isNotEmpty()) trySend(ChatEvent.Chunk(text))
                }
                // Reached both at "[DONE]" and at the end of the body.
                trySend(ChatEvent.Done)
            } catch (e: Exception) {
                // Read failures land here, including the IOException that follows a cancelled
                // call.
                trySend(ChatEvent.Error(ModelErrorParser.parseThrowable(e)))
            } finally {
                // Closing in finally ends the flow after Done or Error whichever way the loop
                // exits.
                close()
            }
        }
    }

    // 预处理消息，本地图片转为 data URL，转换失败时保留原项
    private fun preprocessMessagesBody(messages: List<Message>): List<Message> {
        // A first pass checks for any local image, meaning an image_url that starts with neither
        // "http" nor "data:", such as a content or file path. If there is none, the original list
        // is returned untouched and nothing is copied.
        var hasContent = false
        for (msg in messages) {
            val msgContent = msg.content
            if (msgContent is List<*>) {
                for (item in msgContent) {
                    if (item is ContentItem &&
                        item.type == "image_url" &&
                        item.image_url?.url?.let { !it.startsWith("http") && !it.startsWith("data:") } == true
                    ) {
                        // This break only leaves the inner loop; the outer loop stops at the
                        // hasContent check below.
                        hasContent = true; break
                    } else if (item is Map<*, *>) {
                        val type = item["type"] as? String
                        val imageObj = item["image_url"] as? Map<*, *>
                        val url = imageObj?.get("url") as? String
                        if (type == "image_url" && !url.isNullOrBlank() &&
                            !url.startsWith("http") && !url.startsWith("data:")
                        ) {
                            hasContent = true; break
                        }
                    }
                }
            }
            if (hasContent) break
        }
        if (!hasContent) return messages

        // The second pass rebuilds only messages with list content. String-content messages are
        // kept as they are.
        return messages.map { msg ->
            when (val content = msg.content) {
                is List<*> -> {
                    val newContent = content.map { item ->
                        when {
                            item is ContentItem -> {
                                val url = item.image_url?.url
                                if (item.type == "image_url" && url != null) {
                                    // return@map leaves the inner content.map lambda, keeping
                                    // remote and already-inlined URLs unchanged.
                                    if (url.startsWith("http") || url.startsWith("data:")) return@map item
                                    // A null result means conversion failed, and the original item
                                    // is kept so the message still carries its image part.
                                    val newUrl = ImageUtils.convertImageToDataUrl(repository.context, url)
                                    if (newUrl != null) {
                                        item.copy(image_url = ImageUrl(newUrl))
                                    } else {
                                        // 图片转换失败，保留原图片项
                                        item
                                    }
                                } else item
                            }
                            item is Map<*, *> -> {
                                val type = item["type"] as? String
                                // Map items without an image_url object or url string are returned
                                // unchanged.
                                val imageObj = item["image_url"] as? Map<*, *> ?: return@map item
                                val url = imageObj["url"] as? String ?: return@map item
                                if (type == "image_url") {
                                    if (url.startsWith("http") || url.startsWith("data:")) item
                                    else {
                                        val newUrl = ImageUtils.convertImageToDataUrl(repository.context, url)
                                        if (newUrl != null) {
                                            // The rebuilt map holds only "type" and "url", so any
                                            // other keys of the original item are not carried
                                            // over.
                                            mapOf("type" to "image_url", "image_url" to mapOf("url" to newUrl))
                                        } else {
                                            // 图片转换失败，保留原图片项
                                            item
                                        }
                                    }
                                } else item
                            }
                            else -> item
                        }
                    }
                    // A new Message is created with the same role and the converted content list.
                    Message(msg.role, newContent)
                }
                else -> msg
            }
        }
    }

    /**
     * Reads Anthropic's typed SSE events: text deltas become Chunks, message_stop ends with Done,
     * and an error event ends with Error.
     */
    private fun ProducerScope<ChatEvent>.streamAnthropicBody(call: Call) {
        call.execute().use { response ->
            if (!response.isSuccessful) {
                val errorBody = response.body?.string()
                trySend(
                    ChatEvent.Error(
                        ModelErrorParser.parseHttpError(response.code, response.message, errorBody)
                    )
                )
                close()
                return
            }

            val body = response.body
            if (body == null) {
                // A missing body is reported as an empty-response error instead of an empty reply.
                trySend(ChatEvent.Error(ModelErrorParser.normalizeUserError(repository.context.getString(R.string.error_empty_response))))
                close()
                return
            }

            val reader = BufferedReader(InputStreamReader(body.byteStream()))
            try {
                loop@ while (true) {
                    val line = reader.readLine() ?: break@loop
                    if (!line.startsWith("data:")) continue
                    val data = line.substringAfter("data:").trim()
                    if (data.isBlank()) continue
                    // "[DONE]" is also accepted, for compatible servers that end the stream that
                    // way.
                    if (data == "[DONE]") {
                        trySend(ChatEvent.Done)
                        break@loop
                    }
                    val parsed = runCatching { JsonParser.parseString(data) }.getOrNull()
                    if (parsed == null || !parsed.isJsonObject) continue
                    val payload = parsed.asJsonObject

                    // Event types not listed here, such as message_start, content_block_start or
                    // ping, are ignored.
                    when (payload.get("type")?.asString.orEmpty()) {
                        "content_block_delta" -> {
                            val delta = payload.getAsJsonObject("delta")
                            // Deltas without a "text" field give an empty string and emit nothing.
                            val text = delta?.get("text")?.asString.orEmpty()
                            if (text.isNotEmpty()) trySend(ChatEvent.Chunk(text))
                        }

                        "message_stop" -> {
                            trySend(ChatEvent.Done)
                            break@loop
                        }

                        "error" -> {
                            val error = payload.getAsJsonObject("error")
                            val message = error?.get("message")?.asString
                            trySend(ChatEvent.Error(ModelErrorParser.normalizeUserError(message)))
                            // The loop stops after an error event without sending Done.
                            break@loop
                        }
                    }
                }
            } catch (e: Exception) {
                trySend(
                    ChatEvent.Error(
                        ModelErrorParser.parseThrowable(e)
                    )
                )
            } finally {
                // If the body ends with neither message_stop nor "[DONE]", the flow closes here
                // without a Done or Error event.
                reader.close()
                close()
            }
        }
    }

}
