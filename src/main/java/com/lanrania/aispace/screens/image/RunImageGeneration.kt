/*
 * Runs one image generation in a new conversation. It saves the prompt as a user message, asks the
 * repository for images, writes the applied request back into the form state, then saves the reply
 * as an assistant message. The user message is saved before generation starts. isGenerating
 * brackets the whole sequence.
 */
package com.lanrania.aispace.screens.image

import android.widget.Toast
import com.lanrania.aispace.R
import com.lanrania.aispace.data.Message
import com.lanrania.aispace.data.Repository
import java.util.Date
import java.util.UUID

internal suspend fun runImageGeneration(
    repository: Repository,
    assistantId: String,
    onCurrentConversationChange: (String) -> Unit,
    widthValue: Int?,
    heightValue: Int?,
    context: android.content.Context,
    isGenerating: androidx.compose.runtime.MutableState<Boolean>,
    prompt: androidx.compose.runtime.MutableState<String>,
    negativePrompt: androidx.compose.runtime.MutableState<String>,
    generationCount: androidx.compose.runtime.MutableState<Int>,
    steps: androidx.compose.runtime.MutableState<Float>,
    guidance: androidx.compose.runtime.MutableState<Float>,
    seed: androidx.compose.runtime.MutableState<String>,
    latestImages: androidx.compose.runtime.MutableState<List<String>>,
    widthInput: androidx.compose.runtime.MutableState<String>,
    heightInput: androidx.compose.runtime.MutableState<String>,
    support: androidx.compose.runtime.MutableState<com.lanrania.aispace.data.ImageGenerationSupport>
) {
    isGenerating.value = true
    // The title is the first 12 characters of the prompt, or a resource string when the prompt is
    // blank.
    val title = prompt.value.take(12).ifBlank { repository.context.getString(R.string.image_generation_record) }
    val conversationId = createImageConversation(repository, assistantId, title)
    onCurrentConversationChange(conversationId)
    // A missing width or height defaults to 1024. A seed that is not a whole number becomes null,
    // so "abc" gives null and "42" gives 42.
    val request = com.lanrania.aispace.data.ImageGenerationRequest(
        prompt = prompt.value,
        negativePrompt = negativePrompt.value,
        width = widthValue ?: 1024,
        height = heightValue ?: 1024,
        imageCount = generationCount.value,
        steps = steps.value.toInt(),
        guidanceScale = guidance.value,
        seed = seed.value.toLongOrNull()
    )
    val userMessage = Message(
        id = UUID.randomUUID().toString(),
        text = prompt.value,
        isUser = true,
        timestamp = Date()
    )
    // Appends the new message to the conversation's existing messages, then saves the list and
    // sets the prompt as the latest text.
    val updatedMessages = repository.getMessagesAsync(conversationId, assistantId) + userMessage
    repository.saveMessages(conversationId, assistantId, updatedMessages)
    repository.updateLastMessage(conversationId, prompt.value)

    val result = repository.generateImage(assistantId, conversationId, request)
    latestImages.value = result.imageIds
    // The form fields take the applied request, so they show the values used for this run rather
    // than the typed ones.
    prompt.value = result.appliedRequest.prompt
    negativePrompt.value = result.appliedRequest.negativePrompt
    widthInput.value = result.appliedRequest.width.toString()
    heightInput.value = result.appliedRequest.height.toString()
    generationCount.value = result.appliedRequest.imageCount
    steps.value = result.appliedRequest.steps.toFloat()
    guidance.value = result.appliedRequest.guidanceScale
    seed.value = result.appliedRequest.seed?.toString().orEmpty()
    // Support is re-read from the repository after each run.
    support.value = repository.getImageGenerationSupport(assistantId)

    val assistantMessage = Message(
        id = UUID.randomUUID().toString(),
        text = result.displayText,
        isUser = false,
        timestamp = Date(),
        imageUris = result.imageIds
    )
    // Saves the list that already holds the user message, plus the reply.
    repository.saveMessages(conversationId, assistantId, updatedMessages + assistantMessage)
    repository.updateLastMessage(conversationId, result.displayText.ifBlank { repository.context.getString(R.string.image_generation_generate) })
    // A toast appears only when no images came back but the result carries text.
    if (result.imageIds.isEmpty() && result.displayText.isNotBlank()) {
        Toast.makeText(context, result.displayText, Toast.LENGTH_SHORT).show()
    }
    isGenerating.value = false
}
