/*
 * Drives the image generation screen from the drawer against a StandInServer: it probes the
 * model's support, fills in a prompt, raises the image count, enters a seed that is not a number
 * and generates. It then checks the request body, the stored record and the saved image files,
 * reopens the record from the collapsed drawer and uses New to clear the form. The toast, the
 * semantics tree and repository reads are polled, because generation runs asynchronously.
 */
package com.lanrania.aispace.screens.image

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.MainActivity
import com.lanrania.aispace.R
import com.lanrania.aispace.data.AppFacade
import com.lanrania.aispace.data.ProviderType
import com.lanrania.aispace.data.useStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageGenerationScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = StandInServer(apiKey = "test-key")
    private val repository = AppFacade(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = server.close()

    /**
     * Takes no format arguments, unlike the str helpers in the other screen tests.
     */
    private fun str(id: Int) = compose.activity.getString(id)

    /**
     * Finds a text field by the label text it shows.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(str(label)))

    @Test
    fun generatesTwoImagesKeepsTheRecordAndStartsAnew() {
        repository.useStandIn(server, ProviderType.OPENAI, "flux-schnell")
        compose.onNodeWithContentDescription(str(R.string.cd_open_drawer)).performClick()
        compose.onNodeWithText(str(R.string.drawer_expand)).performClick()
        compose.onNodeWithText(str(R.string.drawer_image_generation)).performClick()
        // Waits until the drawer's search entry is hidden, that is, until the drawer has closed
        // over the new screen.
        compose.waitUntil { !compose.onNodeWithText(str(R.string.drawer_search)).isDisplayed() }

        compose.onNodeWithText(str(R.string.image_generation_detect_capability)).performClick()
        // The probe's result is reported only through a toast.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == str(R.string.image_generation_capability_supported) }

        field(R.string.image_generation_prompt).performTextInput("A red fox in the snow")
        // One tap takes the count from its default to the 2 checked in the request.
        compose.onNodeWithContentDescription(str(R.string.image_generation_increase)).performScrollTo().performClick()
        // The seed field is shown only after the advanced section is opened.
        compose.onNodeWithText(str(R.string.image_generation_advanced)).performScrollTo().performClick()
        field(R.string.image_generation_seed).performScrollTo().performTextInput("abc")
        compose.onNodeWithText(str(R.string.image_generation_generate)).performScrollTo().performClick()
        compose.waitUntil(20_000) {
            // Two nodes carrying the generate description means both generated images are on
            // screen.
            compose.onAllNodesWithContentDescription(str(R.string.image_generation_generate)).fetchSemanticsNodes().size == 2
        }

        val sent = server.requests.last()
        assertEquals(2, sent["n"].asInt)
        // "abc" cannot be parsed as a number, so no seed key is sent at all.
        assertFalse("a non-numeric seed is sent as none", sent.has("seed"))
        val record = runBlocking { repository.getConversationsAsync(IMAGE_GENERATION_ASSISTANT_ID) }.single()
        // The record's title is "A red fox in", the prompt's first 12 characters.
        assertEquals("A red fox in", record.title)
        val reply = runBlocking { repository.getMessagesAsync(record.id, IMAGE_GENERATION_ASSISTANT_ID) }.last()
        assertEquals(2, reply.imageUris.size)
        // Each stored URI must resolve to a non-empty file on disk, so the images are saved rather
        // than only linked.
        assertTrue(reply.imageUris.all { repository.imageFile(it).length() > 0 })

        compose.onNodeWithContentDescription(str(R.string.cd_open_drawer)).performClick()
        compose.onNodeWithText(str(R.string.drawer_collapse)).performClick()
        // In the collapsed drawer the record is listed under its title.
        compose.waitUntil(10_000) { compose.onNodeWithText("A red fox in").isDisplayed() }
        compose.onNodeWithText("A red fox in").performClick()
        compose.waitUntil { !compose.onNodeWithText(str(R.string.drawer_search)).isDisplayed() }

        // New clears the form and the images.
        compose.onNodeWithContentDescription(str(R.string.image_generation_new)).performClick()
        // No generated images are left once New is tapped.
        compose.waitUntil { compose.onAllNodesWithContentDescription(str(R.string.image_generation_generate)).fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasSetTextAction() and hasText("A red fox in the snow")).assertDoesNotExist()
    }
}
