/*
 * Builds the image generation page from remembered MutableState values for the form, the latest
 * images and the model's capability. A LaunchedEffect loads the chosen conversation's stored
 * request and last images into those states. The top bar's add action, the probe button and the
 * generate button each launch a helper on a main-thread scope and hand it the same state objects.
 * Rendering reads the states back: the capability status picks a label, the reported maximum
 * bounds the count, and the result row's length depends on whether a run is active.
 */
package com.lanrania.aispace.screens.image

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanrania.aispace.R
import com.lanrania.aispace.data.ImageGenerationCapabilityStatus
import com.lanrania.aispace.data.ImageGenerationRequest
import com.lanrania.aispace.data.ModelRequestResolver
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.ui.theme.AppDimens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The assistant id image generation conversations are stored under. */
internal const val IMAGE_GENERATION_ASSISTANT_ID = "tool_image_generation"

/**
 * Creates a conversation under the given assistant id and title, using two strings read through
 * the repository's context, and returns only the new conversation's id.
 */
internal suspend fun createImageConversation(repository: Repository, assistantId: String, title: String): String =
    repository.createNewConversation(
        assistantId,
        title,
        repository.context.getString(R.string.drawer_image_generation),
        repository.context.getString(R.string.image_generation_system_prompt_fallback)
    ).id

/** Puts a request's values into the form. */
internal fun applyRequest(
    prompt: MutableState<String>,
    negativePrompt: MutableState<String>,
    widthInput: MutableState<String>,
    heightInput: MutableState<String>,
    generationCount: MutableState<Int>,
    steps: MutableState<Float>,
    guidance: MutableState<Float>,
    seed: MutableState<String>,
    request: ImageGenerationRequest
) {
    prompt.value = request.prompt
    negativePrompt.value = request.negativePrompt
    // The text fields hold strings, so a width of 1024 becomes "1024". The generate button parses
    // these fields with toIntOrNull, so a non-numeric edit reaches generation as null.
    widthInput.value = request.width.toString()
    heightInput.value = request.height.toString()
    generationCount.value = request.imageCount
    // The Slider works on Float, so an Int step count such as 30 becomes 30f. The label turns it
    // back with toInt.
    steps.value = request.steps.toFloat()
    guidance.value = request.guidanceScale
    // A null seed becomes an empty string, so the seed field shows blank instead of the text
    // "null".
    seed.value = request.seed?.toString().orEmpty()
}

/** One result card: the image of its slot, or the slot's placeholder. */
@Composable
internal fun ImageGenerationCardContent(itemId: Int, displayImages: List<*>, repository: Repository, isGenerating: MutableState<*>) {
    Column {
        // The parameters are star-projected, so the casts are unchecked. Callers must pass a list
        // of strings and a Boolean state, or the failure appears only when a value is read.
        @Suppress("UNCHECKED_CAST")
        GeneratedImageSlot(itemId, displayImages as List<String>, repository, isGenerating as MutableState<Boolean>)
    }
}

/**
 * The image generation page: prompt, size, count and the advanced values, the model's capability,
 * and the images of the latest request; an image conversation chosen in the drawer shows its
 * request and images.
 */
@Composable
internal fun ImageGenerationScreen(
    repository: Repository,
    currentConversationId: String?,
    onCurrentConversationChange: (String) -> Unit,
    onOpenDrawer: () -> Unit
) {
    // Passed to the probe and generation helpers, which need an Android context.
    val context = LocalContext.current
    // Its work shows toasts and sets the page's state after each IO step: on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val assistantId = IMAGE_GENERATION_ASSISTANT_ID
    val prompt = remember { mutableStateOf("") }
    val negativePrompt = remember { mutableStateOf("") }
    // The defaults are a 1024×1024 size, one image, 30 steps, a guidance of 7.5 and no seed. The
    // steps and guidance defaults fall inside their slider ranges of 1–100 and 1–20.
    val widthInput = remember { mutableStateOf("1024") }
    val heightInput = remember { mutableStateOf("1024") }
    val generationCount = remember { mutableStateOf(1) }
    val steps = remember { mutableStateOf(30f) }
    val guidance = remember { mutableStateOf(7.5f) }
    val seed = remember { mutableStateOf("") }
    // Holds image URIs as strings for the result row. An empty list switches the row to
    // placeholder slots.
    val latestImages = remember { mutableStateOf(emptyList<String>()) }
    val isGenerating = remember { mutableStateOf(false) }
    val isProbing = remember { mutableStateOf(false) }
    // Read from the repository only when this composable first enters composition. Later changes
    // appear only when something writes to this state, and the probe helper receives it for that
    // purpose.
    val support = remember { mutableStateOf(repository.getImageGenerationSupport(assistantId)) }
    // Only this flag uses a delegate, because nothing outside this function needs it. The other
    // values stay as MutableState objects because applyRequest and the helpers take the objects
    // themselves.
    var advanced by remember { mutableStateOf(false) }

    // Runs again each time currentConversationId changes. It does nothing when no conversation is
    // selected or while a generation is running, so a load cannot overwrite the form during a run.
    LaunchedEffect(currentConversationId) {
        if (currentConversationId == null || isGenerating.value) return@LaunchedEffect
        val messages = repository.getMessagesAsync(currentConversationId, assistantId)
        // The stored request wins. Without one, only the prompt is taken from the last user
        // message's text, and the other fields keep the defaults of ImageGenerationRequest.
        val request = repository.getImageGenerationConversationState(currentConversationId)
            ?: ImageGenerationRequest(prompt = messages.lastOrNull { it.isUser }?.text.orEmpty())
        applyRequest(prompt, negativePrompt, widthInput, heightInput, generationCount, steps, guidance, seed, request)
        // Shows the images of the last non-user message. If there is none, the list becomes empty
        // and the row falls back to generationCount placeholder slots.
        latestImages.value = messages.lastOrNull { !it.isUser }?.imageUris.orEmpty()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.drawer_image_generation)) },
                navigationIcon = {
                    IconButton(onClick = onOpenDrawer) {
                        Icon(Icons.Outlined.Menu, contentDescription = stringResource(R.string.cd_open_drawer))
                    }
                },
                actions = {
                    IconButton(onClick = {
                        scope.launch {
                            // Receives every form state and latestImages, together with the
                            // conversation-change callback.
                            createImageConversationTask(
                                repository, assistantId, onCurrentConversationChange, prompt, negativePrompt,
                                widthInput, heightInput, generationCount, steps, guidance, seed, latestImages
                            )
                        }
                    }) {
                        Icon(Icons.Outlined.Add, contentDescription = stringResource(R.string.image_generation_new))
                    }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(AppDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(AppDimens.spacingM)
        ) {
            // The model name is resolved on each recomposition, so it follows the assistant's
            // current model setting.
            Text(
                stringResource(R.string.image_generation_model, ModelRequestResolver.resolve(repository, assistantId).modelInfo.displayName),
                style = MaterialTheme.typography.labelLarge
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(
                        when (support.value.status) {
                            ImageGenerationCapabilityStatus.Supported -> R.string.image_generation_capability_supported
                            ImageGenerationCapabilityStatus.Unsupported -> R.string.image_generation_capability_unsupported
                            ImageGenerationCapabilityStatus.Unknown -> R.string.image_generation_capability_probe_hint
                        }
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f)
                )
                // Disabled while isProbing is true, so two probes cannot overlap. The probe also
                // receives generationCount.
                TextButton(
                    onClick = { scope.launch { probeImageSupport(repository, assistantId, context, isProbing, support, generationCount) } },
                    enabled = !isProbing.value
                ) { Text(stringResource(R.string.image_generation_detect_capability)) }
            }
            OutlinedTextField(
                value = prompt.value,
                onValueChange = { prompt.value = it },
                label = { Text(stringResource(R.string.image_generation_prompt)) },
                placeholder = { Text(stringResource(R.string.image_generation_prompt_hint)) },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = negativePrompt.value,
                onValueChange = { negativePrompt.value = it },
                label = { Text(stringResource(R.string.image_generation_negative_prompt)) },
                placeholder = { Text(stringResource(R.string.image_generation_negative_prompt_hint)) },
                modifier = Modifier.fillMaxWidth()
            )
            Text(stringResource(R.string.image_generation_size), style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(AppDimens.spacingS)) {
                NumberField(widthInput, stringResource(R.string.image_generation_width), Modifier.weight(1f))
                NumberField(heightInput, stringResource(R.string.image_generation_height), Modifier.weight(1f))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.image_generation_count), Modifier.weight(1f))
                // Kept at 1 or more, so a reported maximum of 0 or below still permits one image.
                // For example, a maxImageCount of 0 gives 1, and both buttons are then disabled at
                // a count of 1.
                val maxCount = support.value.maxImageCount.coerceAtLeast(1)
                // The count is bounded only by these enabled flags. If applyRequest loads an
                // imageCount of 4 while maxCount is 2, the counter shows 4 and only the minus
                // button works.
                IconButton(onClick = { generationCount.value-- }, enabled = generationCount.value > 1) {
                    Icon(Icons.Outlined.Remove, contentDescription = stringResource(R.string.image_generation_decrease))
                }
                Text("${generationCount.value}")
                IconButton(onClick = { generationCount.value++ }, enabled = generationCount.value < maxCount) {
                    Icon(Icons.Outlined.Add, contentDescription = stringResource(R.string.image_generation_increase))
                }
            }
            TextButton(onClick = { advanced = !advanced }) {
                Text(stringResource(if (advanced) R.string.image_generation_advanced_collapse else R.string.image_generation_advanced))
            }
            // The advanced controls are composed only when expanded. Their values stay in state
            // while hidden and are still sent when generating.
            if (advanced) {
                // Shown as an integer, so a slider value of 30.7 is displayed as 30.
                Text(stringResource(R.string.image_generation_steps, steps.value.toInt()))
                Slider(value = steps.value, onValueChange = { steps.value = it }, valueRange = 1f..100f)
                Text(stringResource(R.string.image_generation_guidance, guidance.value))
                Slider(value = guidance.value, onValueChange = { guidance.value = it }, valueRange = 1f..20f)
                NumberField(seed, stringResource(R.string.image_generation_seed), Modifier.fillMaxWidth())
                Text(stringResource(R.string.image_generation_unsupported_param_hint), style = MaterialTheme.typography.bodySmall)
            }
            Button(
                onClick = {
                    scope.launch {
                        // Width and height go in as parsed Ints, where "" or "abc" gives null. The
                        // raw width and height states are passed as well.
                        runImageGeneration(
                            repository, assistantId, onCurrentConversationChange,
                            widthInput.value.toIntOrNull(), heightInput.value.toIntOrNull(), context, isGenerating,
                            prompt, negativePrompt, generationCount, steps, guidance, seed, latestImages,
                            widthInput, heightInput, support
                        )
                    }
                },
                enabled = !isGenerating.value && prompt.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(if (isGenerating.value) R.string.image_generation_generating else R.string.image_generation_generate))
            }
            // While generating, or when there are no images, the row shows generationCount slots.
            // Otherwise it shows one slot per image. For example, a count of 3 with 2 stored
            // images shows 2 slots when idle and 3 during a run.
            val slots = (0 until if (isGenerating.value || latestImages.value.isEmpty()) generationCount.value else latestImages.value.size).toList()
            // Each slot's key and content type are built from its index as a string, so slot 0
            // uses "0".
            val slotKeys = slots.map { it.toString() }
            // Builds the lambda that draws one slot per index from the slots, the current images,
            // the repository and isGenerating.
            val itemContent = ImageGenerationItemContent(slots, latestImages.value, repository, isGenerating)
            LazyRow(contentPadding = PaddingValues(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(AppDimens.spacingS)) {
                items(
                    count = slots.size,
                    key = ImageItemKey({ "slot-$it" }, slotKeys),
                    contentType = ImageItemContentType(ImageItemNullKey, slotKeys)
                ) { index -> itemContent(this, index) }
            }
        }
    }
}

/**
 * Sets only a numeric keyboard and does not filter what is typed. Any text is stored and only
 * parsed later by the caller.
 */
@Composable
private fun NumberField(value: MutableState<String>, label: String, modifier: Modifier) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = modifier
    )
}
