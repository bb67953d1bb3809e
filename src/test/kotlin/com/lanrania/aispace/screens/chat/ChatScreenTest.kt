package com.lanrania.aispace.screens.chat

import androidx.compose.ui.test.assertIsDisplayed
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
import com.lanrania.aispace.data.useStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = StandInServer(apiKey = "test-key")
    private val repository = AppFacade(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = server.close()

    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    private fun useProvider(type: String, model: String, key: String = "test-key") =
        repository.useStandIn(server, type, model, key)

    private fun send(text: String) {
        compose.onNode(hasSetTextAction() and hasText(str(R.string.chat_input_hint))).performTextInput(text)
        compose.onNodeWithContentDescription(str(R.string.chat_send_message)).performClick()
    }

    private fun waitForText(text: String, timeoutMs: Long = 20_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun replyStreamsInWithThinkingTitleAndPreviewAndIsKept() {
        useProvider(ProviderType.OPENAI, "thinker")
        send("hello there")
        waitForText("You said: hello there")
        compose.onNodeWithText(str(R.string.chat_thinking_done, 0)).assertIsDisplayed()
        // The title comes from the model's answer to the title prompt, without its thinking,
        // cut to 20 characters.
        waitForText("You said: Give a sho")

        val conversation = runBlocking { repository.getConversationsAsync("default") }.single()
        assertEquals("You said: Give a sho" to "You said: hello there", conversation.title to conversation.lastMessage)

        // A long-pressed message opens its menu.
        compose.onAllNodesWithText("You said: hello there").onFirst().performTouchInput { longClick() }
        compose.onNodeWithText(str(R.string.action_copy)).performClick()
        assertEquals(str(R.string.chat_copied), ShadowToast.getTextOfLatestToast())

        compose.activityRule.scenario.recreate()
        waitForText("You said: hello there")
        compose.onNodeWithText("hello there").assertIsDisplayed()
    }

    @Test
    fun providerErrorShowsAsTheReply() {
        useProvider(ProviderType.OPENAI, "chat-model", key = "wrong-key")
        send("hello")
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(str(R.string.error_http_401), substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun anthropicAndGeminiProvidersReplyInTheChat() {
        useProvider(ProviderType.ANTHROPIC, "claude-like")
        send("first question")
        waitForText("You said: first question")
        useProvider(ProviderType.GEMINI, "gemini-like")
        send("second question")
        waitForText("You said: second question")
    }

    @Test
    fun debugModeShowsTheRequestPromptExpandedByATap() {
        repository.debugMode = true
        compose.activityRule.scenario.recreate()
        useProvider(ProviderType.OPENAI, "chat-model")
        send("line one\nline two")
        waitForText("You said: line one line two")
        compose.waitUntil(10_000) { compose.onAllNodesWithText(str(R.string.chat_debug_request)).fetchSemanticsNodes().isNotEmpty() }
        // Collapsed, the prompt shows its first two lines only: the system prompt and the first
        // line of the user's message.
        compose.onNodeWithText("user: line one", substring = true).assertIsDisplayed()
        compose.onNodeWithText("user: line one\nline two", substring = true).assertDoesNotExist()
        compose.onNodeWithText(str(R.string.chat_debug_request)).performClick()
        compose.onNodeWithText("user: line one\nline two", substring = true).assertIsDisplayed()
    }

    @Test
    fun searchFindsMessagesOfTheConversation() {
        useProvider(ProviderType.OPENAI, "chat-model")
        send("apples and pears")
        waitForText("You said: apples and pears")
        compose.onNodeWithContentDescription(str(R.string.cd_search_messages)).performClick()
        compose.onNode(hasSetTextAction() and hasText(str(R.string.chat_search_placeholder))).performTextInput("pears")
        compose.onNodeWithText(str(R.string.chat_search_result_count, 2)).assertIsDisplayed()
        compose.onNode(hasSetTextAction() and hasText("pears")).performTextInput("x")
        compose.onNodeWithText(str(R.string.chat_search_no_result)).assertIsDisplayed()
    }
}
