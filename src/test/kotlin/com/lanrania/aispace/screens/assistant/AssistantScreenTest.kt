/*
 * Drives MainActivity through the Compose test rule to switch to a built-in assistant, then add,
 * switch to, edit and delete a user assistant. It checks each step against the repository and
 * against the system prompts that the StandInServer recorded. openCatalogue opens the drawer and
 * goes from the current assistant's row to the catalogue. pick chooses a catalogue entry, send
 * sends a message and waits for the echoed reply, and systemPrompts reads the recorded requests.
 * The server is closed after the test.
 */
package com.lanrania.aispace.screens.assistant

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.MainActivity
import com.lanrania.aispace.R
import com.lanrania.aispace.data.AppFacade
import com.lanrania.aispace.data.ProviderType
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.data.useStandIn
import org.junit.After
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssistantScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Replies echo the sent text as "You said: ...", which send waits for.
     */
    private val server = StandInServer(apiKey = "test-key")
    private val repository = AppFacade(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = server.close()

    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * The optional check runs while the drawer is open, before its assistant row is clicked.
     */
    private fun openCatalogue(checkDrawer: () -> Unit = {}) {
        compose.onNodeWithContentDescription(str(R.string.cd_open_drawer)).performClick()
        compose.waitUntil { compose.onNodeWithText(str(R.string.drawer_search)).isDisplayed() }
        checkDrawer()
        // The row is looked up by the current assistant's name from the repository, so it follows
        // earlier switches; substring allows other text in the row.
        compose.onNodeWithText(repository.listAssistants().first { it.id == repository.getCurrentAssistantId() }.name, substring = true).performClick()
        // Opening the catalogue is confirmed by its title appearing.
        compose.waitUntil { compose.onAllNodesWithText(str(R.string.assistant_list_title)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun send(text: String) {
        // The input field is found by its set-text action and hint, so the wait also covers a
        // return from another page.
        compose.waitUntil { compose.onAllNodes(hasSetTextAction() and hasText(str(R.string.chat_input_hint))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText(str(R.string.chat_input_hint))).performTextInput(text)
        compose.onNodeWithContentDescription(str(R.string.chat_send_message)).performClick()
        // Up to 20 seconds for the echoed reply to show.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("You said: $text").fetchSemanticsNodes().isNotEmpty() }
    }

    /** The system prompts of the chat requests the stand-in got (title requests have none). */
    private fun systemPrompts() = server.requests.mapNotNull { request ->
        request["messages"]?.asJsonArray?.get(0)?.asJsonObject?.takeIf { it["role"].asString == "system" }?.get("content")?.asString
    }

    /** An assistant of the catalogue, not the closed drawer's row of the same name. */
    private fun pick(name: String) {
        // Nodes of the closed drawer lie at a negative left edge, so this keeps only nodes on
        // screen.
        val onScreen = SemanticsMatcher("on screen") { it.boundsInRoot.left >= 0f }
        // Scrolls the catalogue's list until the named entry is composed.
        compose.onNode(hasScrollToNodeAction() and onScreen).performScrollToNode(hasText(name))
        compose.onNode(hasText(name) and onScreen).performClick()
    }

    @Test
    fun switchesToABuiltInAssistantAndManagesAUserOne() {
        repository.useStandIn(server, ProviderType.OPENAI, "chat-model")
        val coder = str(R.string.assistant_dev_1_name)
        openCatalogue()
        pick(coder)
        // Makes the coder assistant current, so the next chat uses its prompt.
        click(str(R.string.assistant_switch_to_this))
        send("write hello world")
        // The newest chat request carried the coder's system prompt.
        assertEquals(str(R.string.assistant_dev_1_prompt), systemPrompts().last())

        // The drawer's row follows the switch; a user assistant is then added, used, changed and deleted.
        openCatalogue { compose.onNodeWithText("💻").assertExists() }
        click(str(R.string.assistant_add))
        // Fields of the add form are found by their label text, since they start empty.
        compose.onNode(hasSetTextAction() and hasText(str(R.string.assistant_name))).performTextInput("Chef")
        compose.onNode(hasSetTextAction() and hasText(str(R.string.assistant_prompt_label))).performTextInput("Cook.")
        click(str(R.string.assistant_confirm_this))
        pick("Chef")
        click(str(R.string.assistant_switch_to_this))
        openCatalogue()
        pick("Chef")
        click(str(R.string.assistant_settings))
        click(str(R.string.assistant_prompt_settings))
        // Edit fields are found by their current values, which are replaced whole.
        compose.onNode(hasSetTextAction() and hasText("Chef")).performTextReplacement("Chef Mario")
        compose.onNode(hasSetTextAction() and hasText("Cook.")).performTextReplacement("Cook Italian food.")
        click(str(R.string.assistant_confirm_this))
        // The edit reached the repository under the new name.
        assertEquals("Cook Italian food.", repository.listAssistants().single { it.name == "Chef Mario" }.systemPrompt)
        // The catalogue is under the page, so the drawer's row is the one that shows the new name.
        compose.onNodeWithText("Chef Mario").assertExists()

        // Deleting the assistant in use brings the default one back to the chat, where new chats belong to it.
        compose.onNodeWithText(str(R.string.assistant_delete)).performScrollTo().performClick()
        // Confirms the delete dialog.
        click(str(R.string.action_delete))
        // No assistant of that name is left.
        assertEquals(null, repository.listAssistants().firstOrNull { it.name == "Chef Mario" })
        // After the delete the app is back on the chat, where send finds the input field.
        send("plan dinner")
        assertEquals(str(R.string.default_assistant_prompt), systemPrompts().last())
        // The new chat was stored under the default assistant's id.
        assertTrue(runBlocking { repository.getConversationsAsync(Repository.DEFAULT_ASSISTANT_ID) }.any { "dinner" in it.lastMessage })
    }
}
