/*
 * Drives the chat screen of MainActivity with Compose UI tests under Robolectric, while replies
 * come from a StandInServer that the repository is pointed at through useStandIn. Each test picks
 * a provider type and model, types into the input and taps send, then polls the semantics tree for
 * the reply, which the assertions expect as "You said: " followed by the prompt. Stored
 * conversations are read back through the same AppFacade, and the bodies recorded in
 * server.requests are inspected as JSON. JUnit builds a new instance for each test, so every test
 * gets a fresh rule, server and facade, and the server is closed after each one.
 */
package com.lanrania.aispace.screens.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.MainActivity
import com.lanrania.aispace.R
import com.lanrania.aispace.data.AppFacade
import com.lanrania.aispace.data.ProviderType
import com.lanrania.aispace.data.TestFilesProvider
import com.lanrania.aispace.utils.AttachmentUtils
import com.lanrania.aispace.data.useStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer
import java.io.ByteArrayOutputStream

/**
 * NATIVE graphics mode lets png() compress real bitmaps and lets Compose draw the image
 * thumbnails.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The server takes "test-key"; providerErrorShowsAsTheReply uses "wrong-key" and expects the
     * 401 error text.
     */
    private val server = StandInServer(apiKey = "test-key")
    /**
     * Settings written through this facade are expected to reach the screen, and messages the
     * screen saves are read back through it.
     */
    private val repository = AppFacade(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = server.close()

    /**
     * Resolves through the activity, so the text matches what the screen displays; args fill the
     * string's format placeholders.
     */
    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /**
     * The default key matches the server's apiKey, so requests are accepted unless a test passes
     * another key.
     */
    private fun useProvider(type: String, model: String, key: String = "test-key") =
        repository.useStandIn(server, type, model, key)

    private fun send(text: String) {
        // The input is matched by being editable and carrying the hint text.
        compose.onNode(hasSetTextAction() and hasText(str(R.string.chat_input_hint))).performTextInput(text)
        compose.onNodeWithContentDescription(str(R.string.chat_send_message)).performClick()
    }

    /**
     * Polls until at least one node has exactly this text; waitUntil throws if the timeout passes
     * first.
     */
    private fun waitForText(text: String, timeoutMs: Long = 20_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun replyStreamsInWithThinkingTitleAndPreviewAndIsKept() {
        useProvider(ProviderType.OPENAI, "thinker")
        send("hello there")
        // The think block of the "thinker" reply is expected to be hidden, leaving only the echoed
        // text.
        waitForText("You said: hello there")
        // The seconds depend on the machine's speed.
        compose.onNodeWithText(str(R.string.chat_thinking_done, 0).substringBefore("0"), substring = true).assertIsDisplayed()
        // The title comes from the model's answer to the title prompt, without its thinking,
        // cut to 20 characters.
        waitForText("You said: Give a sho")

        // single() fails unless exactly one conversation exists, so the title request must not
        // create a second one.
        val conversation = runBlocking { repository.getConversationsAsync("default") }.single()
        // "You said: " is 10 characters and "Give a sho" 10 more, which makes the 20-character
        // title.
        assertEquals("You said: Give a sho" to "You said: hello there", conversation.title to conversation.lastMessage)

        // A long-pressed message opens its menu.
        compose.onAllNodesWithText("You said: hello there").onFirst().performTouchInput { longClick() }
        compose.onNodeWithText(str(R.string.action_copy)).performClick()
        // The copy action is confirmed only by the latest toast's text.
        assertEquals(str(R.string.chat_copied), ShadowToast.getTextOfLatestToast())

        // Recreating the activity forces the conversation to reload from storage, so both the
        // reply and the user's message must survive.
        compose.activityRule.scenario.recreate()
        waitForText("You said: hello there")
        compose.onNodeWithText("hello there").assertIsDisplayed()
    }

    @Test
    fun picksImagesAndAFileAndSendsThemWithTheMessage() {
        useProvider(ProviderType.OPENAI, "vision")
        // Registers TestFilesProvider under the "media" authority; each add takes a name, an
        // album, a MIME type and the bytes.
        val media = Robolectric.setupContentProvider(TestFilesProvider::class.java, "media")
        media.add("red.png", "Camera", "image/png", png(Color.RED))
        media.add("green.png", "Camera", "image/png", png(Color.GREEN))
        media.add("blue.png", "Trips", "image/png", png(Color.BLUE))
        // The value returned by add is the content URI handed back as the file picker's result.
        val notes = Robolectric.setupContentProvider(TestFilesProvider::class.java, "docs")
            .add("notes.txt", "", "text/plain", "apple pie recipe".toByteArray())

        // The album, file and camera actions appear only after this toggle opens them.
        compose.onNodeWithContentDescription(str(R.string.chat_toggle_more_actions)).performClick()
        compose.onNodeWithText(str(R.string.chat_album)).performClick()
        // Without access to the photos the selector shows the hint, which asks for it.
        compose.onNodeWithText(str(R.string.image_selector_permission_hint)).assertIsDisplayed()
        // Granting the permission alone does not reload; the tap on the hint below is what retries
        // the query.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        compose.onNodeWithText(str(R.string.image_selector_permission_hint)).performClick()
        // blue.png is in "Trips", so it appearing shows that the first view lists every album.
        waitForDescription("blue.png")
        compose.onNodeWithText(str(R.string.image_selector_switch_album)).performClick()
        compose.onNodeWithText("Camera").performClick()
        compose.onNodeWithContentDescription("blue.png").assertDoesNotExist()
        waitForDescription("green.png")
        compose.onNodeWithContentDescription("green.png").performClick()
        compose.onNodeWithContentDescription("red.png").performClick()
        // The "2" is the order number on the second picked image.
        compose.onNodeWithText("2").assertIsDisplayed()
        compose.onNodeWithText(str(R.string.image_selector_done_count, 2)).performClick()
        // One remove button per attached image, so two buttons means both picks reached the input.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(str(R.string.chat_remove_image)).fetchSemanticsNodes().size == 2 }

        // The file picker is the system's; its answer comes back as an activity result.
        compose.onNodeWithText(str(R.string.chat_file)).performClick()
        val activity = shadowOf(compose.activity)
        val picker = activity.nextStartedActivityForResult
        // The file action is expected to launch the system document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // The result carries the file as its data URI, which the screen reads as one attachment.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(notes))
        compose.onNodeWithText("notes.txt").assertIsDisplayed()
        // Removes one of the two images, leaving one image and one file.
        compose.onAllNodesWithContentDescription(str(R.string.chat_remove_image))[0].performClick()
        // A cancelled camera shot adds nothing.
        compose.onNodeWithText(str(R.string.chat_camera)).performClick()
        val camera = activity.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // A cancelled result with no data must leave the single remaining image untouched.
        activity.receiveResult(camera.intent, Activity.RESULT_CANCELED, null)
        assertEquals(1, compose.onAllNodesWithContentDescription(str(R.string.chat_remove_image)).fetchSemanticsNodes().size)

        send("what is this")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("apple pie recipe", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Each recorded body is mapped to the content of its last message; the first content that
        // is an array is the multimodal one, since text-only requests carry a plain string.
        val content = server.requests.mapNotNull { it.getAsJsonArray("messages")?.last()?.asJsonObject?.get("content") }
            .first { it.isJsonArray }.asJsonArray
        // Exactly two parts: the text with the file inlined, then the image.
        assertEquals(2, content.size())
        assertTrue(content[0].asJsonObject["text"].asString.contains("[File: notes.txt (text/plain)]\napple pie recipe"))
        // The image goes out inline as a base64 PNG data URI rather than as a link.
        assertTrue(content[1].asJsonObject["image_url"].asJsonObject["url"].asString.startsWith("data:image/png;base64,"))

        // The bubble shows the image and the file with its size; the image opens the viewer.
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToIndex(0)
        // "apple pie recipe" is 16 bytes, so the bubble shows the size formatted from 16.
        compose.onNodeWithText(AttachmentUtils.formatFileSize(compose.activity, 16)).assertIsDisplayed()
        waitForDescription(str(R.string.chat_selected_image))
        compose.onNodeWithContentDescription(str(R.string.chat_selected_image)).performClick()
        // "1 / 1" is the viewer's position counter for the message's single image.
        compose.onNodeWithText("1 / 1").assertIsDisplayed()
        compose.onNodeWithContentDescription(str(R.string.action_close)).performClick()
        compose.onNodeWithText("notes.txt").performClick()
        // Tapping a file attachment offers an Open action instead of opening it at once.
        compose.onNodeWithText(str(R.string.action_open)).assertIsDisplayed()
    }

    private fun waitForDescription(description: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Builds a 4×4 bitmap filled with one colour and compresses it to PNG; the quality argument
     * does not change PNG output, which is lossless.
     */
    private fun png(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun providerErrorShowsAsTheReply() {
        // The key differs from the server's apiKey, so the request is refused with HTTP 401.
        useProvider(ProviderType.OPENAI, "chat-model", key = "wrong-key")
        send("hello")
        compose.waitUntil(10_000) {
            // Substring match, because the reply holds the error text inside a longer message.
            compose.onAllNodesWithText(str(R.string.error_http_401), substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun anthropicAndGeminiProvidersReplyInTheChat() {
        // Each provider type is expected to produce the same echoed reply in its own format.
        useProvider(ProviderType.ANTHROPIC, "claude-like")
        send("first question")
        waitForText("You said: first question")
        // Switches provider within the same open conversation before the second send.
        useProvider(ProviderType.GEMINI, "gemini-like")
        send("second question")
        waitForText("You said: second question")
    }

    @Test
    fun debugModeShowsTheRequestPromptExpandedByATap() {
        repository.debugMode = true
        // Recreated so the screen is built again with debug mode on.
        compose.activityRule.scenario.recreate()
        useProvider(ProviderType.OPENAI, "chat-model")
        send("line one\nline two")
        // The echoed reply joins the two input lines with a space.
        waitForText("You said: line one line two")
        compose.waitUntil(10_000) { compose.onAllNodesWithText(str(R.string.chat_debug_request)).fetchSemanticsNodes().isNotEmpty() }
        // Collapsed, the prompt shows its first two lines only: the system prompt and the first
        // line of the user's message.
        compose.onNodeWithText("user: line one", substring = true).assertIsDisplayed()
        // The full two-line prompt must be absent while the block is collapsed.
        compose.onNodeWithText("user: line one\nline two", substring = true).assertDoesNotExist()
        compose.onNodeWithText(str(R.string.chat_debug_request)).performClick()
        compose.onNodeWithText("user: line one\nline two", substring = true).assertIsDisplayed()
    }

    @Test
    fun searchFindsMessagesOfTheConversation() {
        useProvider(ProviderType.OPENAI, "thinker")
        send("apples and pears")
        waitForText("You said: apples and pears")
        compose.onNodeWithContentDescription(str(R.string.cd_search_messages)).performClick()
        compose.onNode(hasSetTextAction() and hasText(str(R.string.chat_search_placeholder))).performTextInput("pears")
        // The count is 2 because both the user's message and the echoed reply contain "pears".
        compose.onNodeWithText(str(R.string.chat_search_result_count, 2)).assertIsDisplayed()
        // The reply's line leaves its think block out.
        compose.onNodeWithText("<think>", substring = true).assertDoesNotExist()
        // The search field is now found by its current text, and the "x" appended makes "pearsx",
        // which matches nothing.
        compose.onNode(hasSetTextAction() and hasText("pears")).performTextInput("x")
        compose.onNodeWithText(str(R.string.chat_search_no_result)).assertIsDisplayed()
    }
}
