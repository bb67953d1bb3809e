/*
 * Calls the image generation logic directly, without UI, passing it plain MutableState holders
 * that it reads and writes back. The first test gives a blank prompt, an empty width and a count
 * of 9, then checks the request sent to the StandInServer, the corrected values written into the
 * count and width states, and the title of the stored record. The second runs probeImageSupport
 * for two models in turn and checks the reported support status and the count it enforces.
 */
package com.lanrania.aispace.screens.image

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.R
import com.lanrania.aispace.data.AppFacade
import com.lanrania.aispace.data.ImageGenerationCapabilityStatus
import com.lanrania.aispace.data.ImageGenerationSupport
import com.lanrania.aispace.data.ProviderType
import com.lanrania.aispace.data.useStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class ImageGenerationRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = StandInServer(apiKey = "test-key")
    private val repository = AppFacade(context)

    @After
    fun stop() = server.close()

    @Test
    fun aBlankPromptWithoutSizesAndTooManyImagesIsHeldToTheDefaults() = runBlocking {
        repository.useStandIn(server, ProviderType.OPENAI, "flux-dev")
        // 9 is above the limit; the function is expected to lower it to 4.
        val count = mutableStateOf(9)
        val width = mutableStateOf("")
        // The count and width states are passed in so the function can write corrected values back
        // into them.
        runImageGeneration(
            repository, IMAGE_GENERATION_ASSISTANT_ID, {}, null, null, context, mutableStateOf(false),
            mutableStateOf(""), mutableStateOf(""), count, mutableStateOf(30f), mutableStateOf(7.5f), mutableStateOf(""),
            mutableStateOf(emptyList()), width, mutableStateOf(""), mutableStateOf(ImageGenerationSupport())
        )
        val sent = server.requests.last()
        // An empty width falls back to 1024×1024, and the count of 9 is sent as 4.
        assertEquals("1024x1024" to 4, sent["size"].asString to sent["n"].asInt)
        // The corrected values are written back into the caller's states.
        assertEquals(4 to "1024", count.value to width.value)
        val title = repository.getConversationsAsync(IMAGE_GENERATION_ASSISTANT_ID).single().title
        // With a blank prompt the record takes the default title string.
        assertEquals(context.getString(R.string.image_generation_record), title)
    }

    @Test
    fun probingHoldsTheCountToWhatTheModelAllows() = runBlocking {
        val count = mutableStateOf(3)
        val support = mutableStateOf(ImageGenerationSupport())
        repository.useStandIn(server, ProviderType.OPENAI, "dall-e-3")
        probeImageSupport(repository, IMAGE_GENERATION_ASSISTANT_ID, context, mutableStateOf(false), support, count)
        // Probing "dall-e-3" reports Supported and cuts the count of 3 down to 1.
        assertEquals(ImageGenerationCapabilityStatus.Supported to 1, support.value.status to count.value)

        repository.useStandIn(server, ProviderType.ANTHROPIC, "claude-like")
        // The same state objects are reused; the Anthropic provider's probe reports Unsupported.
        probeImageSupport(repository, IMAGE_GENERATION_ASSISTANT_ID, context, mutableStateOf(false), support, count)
        assertEquals(ImageGenerationCapabilityStatus.Unsupported, support.value.status)
    }
}
