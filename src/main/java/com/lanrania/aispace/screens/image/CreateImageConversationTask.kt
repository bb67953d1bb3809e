/*
 * Runs the steps that start a fresh image-generation conversation. It creates the conversation,
 * fills the form's state holders from a blank request, drops the shown images and the saved state,
 * and then reports the new id.
 */
package com.lanrania.aispace.screens.image

import androidx.compose.runtime.MutableState
import com.lanrania.aispace.R
import com.lanrania.aispace.data.ImageGenerationRequest
import com.lanrania.aispace.data.Repository

// Opens a new image conversation, resets the form and clears the shown images.
internal suspend fun createImageConversationTask(
    repository: Repository,
    assistantId: String,
    onCurrentConversationChange: (String) -> Unit,
    prompt: MutableState<String>,
    negativePrompt: MutableState<String>,
    widthInput: MutableState<String>,
    heightInput: MutableState<String>,
    generationCount: MutableState<Int>,
    steps: MutableState<Float>,
    guidance: MutableState<Float>,
    seed: MutableState<String>,
    latestImages: MutableState<List<String>>
) {
    // The title comes from a string resource, so it follows the device language at the moment of
    // creation.
    val conversationId = createImageConversation(
        repository = repository,
        assistantId = assistantId,
        title = repository.context.getString(R.string.image_generation_new)
    )
    // Prompt and image count are set explicitly. The other fields take whatever defaults
    // ImageGenerationRequest gives them.
    applyRequest(prompt, negativePrompt, widthInput, heightInput, generationCount, steps, guidance, seed, ImageGenerationRequest(prompt = "", imageCount = 1))
    latestImages.value = emptyList()
    // Storing a null state means no earlier form or image state is tied to the new conversation
    // id.
    repository.updateImageGenerationConversationState(conversationId, stateJson = null)
    // This call is made last, so the caller receives the new id only after the form and images
    // have been reset.
    onCurrentConversationChange(conversationId)
}
