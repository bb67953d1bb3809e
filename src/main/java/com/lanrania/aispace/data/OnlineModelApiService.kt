package com.lanrania.aispace.data

import com.lanrania.aispace.R
import com.lanrania.aispace.data.model.ChatEvent
import com.lanrania.aispace.network.ContentItem
import com.lanrania.aispace.network.ImageUrl
import com.lanrania.aispace.network.Message
import com.lanrania.aispace.utils.ImageUtils
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.channels.ProducerScope
import okhttp3.Call

internal class OnlineModelApiService {

    // 预处理消息，本地图片转为 data URL，转换失败时保留原项
    private fun preprocessMessagesBody(messages: List<Message>): List<Message> {
        // The first pass only looks for a local image reference, so the usual case with no local
        // images skips rebuilding the messages.
        var hasContent = false
        for (msg in messages) {
            val msgContent = msg.content
            if (msgContent is List<*>) {
                for (item in msgContent) {
                    if (item is ContentItem &&
                        item.type == "image_url" &&
                        item.image_url?.url?.let { !it.startsWith("http") && !it.startsWith("data:") } == true
                    ) {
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
        // No local image was found, so the same list instance is returned and nothing is copied.
        if (!hasContent) return messages

        return messages.map { msg ->
            when (val content = msg.content) {
                is List<*> -> {
                    val newContent = content.map { item ->
                        when {
                            item is ContentItem -> {
                                val url = item.image_url?.url
                                if (item.type == "image_url" && url != null) {
                                    // The "http" prefix also matches "https". Remote and data URLs
                                    // pass through unchanged.
                                    if (url.startsWith("http") || url.startsWith("data:")) return@map item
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
                                // A map item without an image_url map or a string url is kept as
                                // it is.
                                val imageObj = item["image_url"] as? Map<*, *> ?: return@map item
                                val url = imageObj["url"] as? String ?: return@map item
                                if (type == "image_url") {
                                    if (url.startsWith("http") || url.startsWith("data:")) item
                                    else {
                                        val newUrl = ImageUtils.convertImageToDataUrl(repository.context, url)
                                        if (newUrl != null) {
                                            // The rebuilt item holds only the type and image_url
                                            // keys.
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
                    // The message is rebuilt from role and content only.
                    Message(msg.role, newContent)
                }
                else -> msg
            }
        }
    }

    private fun ProducerScope<ChatEvent>.streamAnthropicBody(call: Call) {
        call.execute().use { response ->
            if (!response.isSuccessful) {
                val errorBody = response.body?.string()
                // trySend does not suspend. If the channel cannot take the event, it is dropped.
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
                trySend(ChatEvent.Error(ModelErrorParser.normalizeUserError(repository.context.getString(R.string.error_empty_response))))
                close()
                return
            }

            val reader = BufferedReader(InputStreamReader(body.byteStream()))
            try {
                // If the stream ends without "[DONE]" or "message_stop", the loop exits on end of
                // input and the channel closes with no Done event.
                loop@ while (true) {
                    val line = reader.readLine() ?: break@loop
                    if (!line.startsWith("data:")) continue
                    val data = line.substringAfter("data:").trim()
                    if (data.isBlank()) continue
                    if (data == "[DONE]") {
                        trySend(ChatEvent.Done)
                        break@loop
                    }
                    // A data line that is not valid JSON, or is not a JSON object, is skipped and
                    // does not end the stream.
                    val parsed = runCatching { JsonParser.parseString(data) }.getOrNull()
                    if (parsed == null || !parsed.isJsonObject) continue
                    val payload = parsed.asJsonObject

                    // A missing type becomes an empty string and matches no branch. Other event
                    // types, such as message_start, are ignored. A non-string type makes asString
                    // throw, which is reported through parseThrowable.
                    when (payload.get("type")?.asString.orEmpty()) {
                        "content_block_delta" -> {
                            val delta = payload.getAsJsonObject("delta")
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
                            // An error event ends the stream without a Done event.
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
                reader.close()
                // Closing the channel here covers every exit path: Done, an error event, end of
                // stream, or an exception.
                close()
            }
        }
    }

}
