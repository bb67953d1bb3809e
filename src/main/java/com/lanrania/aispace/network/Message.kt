package com.lanrania.aispace.network

/** A message as the model APIs take it: content is a String or a list of ContentItem parts. */
data class Message(val role: String, val content: Any)

data class ContentItem(val type: String, val text: String? = null, val image_url: ImageUrl? = null)

data class ImageUrl(val url: String)

/** A message of one text part followed by one image part per URL. */
fun createImageMessage(role: String, text: String, urls: List<String>): Message =
    Message(role, listOf(ContentItem(type = "text", text = text)) + urls.map { ContentItem(type = "image_url", image_url = ImageUrl(it)) })
