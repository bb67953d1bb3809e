package com.lanrania.aispace.data

/** What an image request asks for; a null seed lets the provider choose. */
data class ImageGenerationRequest(
    val prompt: String = "",
    val negativePrompt: String = "",
    val width: Int = 1024,
    val height: Int = 1024,
    val imageCount: Int = 1,
    val steps: Int = 30,
    val guidanceScale: Float = 7.5f,
    val seed: Long? = null
)

enum class ImageGenerationCapabilityStatus { Supported, Unsupported, Unknown }

/** Whether the current model draws images, as last found out, and how many one request may ask. */
data class ImageGenerationSupport(
    val status: ImageGenerationCapabilityStatus = ImageGenerationCapabilityStatus.Unknown,
    val message: String = "",
    val maxImageCount: Int = 4
)

/** The stored images of one request, the request as sent, and the text to show with them. */
data class ImageGenerationResult(
    val imageIds: List<String>,
    val appliedRequest: ImageGenerationRequest,
    val displayText: String
)
