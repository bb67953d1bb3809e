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
import com.lanrania.aispace.data.useStandIn
import org.junit.After
import org.junit.Assert.assertEquals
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

    private val server = StandInServer(apiKey = "test-key")
    private val repository = AppFacade(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = server.close()

    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun openCatalogue(checkDrawer: () -> Unit = {}) {
        compose.onNodeWithContentDescription(str(R.string.cd_open_drawer)).performClick()
        compose.waitUntil { compose.onNodeWithText(str(R.string.drawer_search)).isDisplayed() }
        checkDrawer()
        compose.onNodeWithText(repository.listAssistants().first { it.id == repository.getCurrentAssistantId() }.name, substring = true).performClick()
        compose.waitUntil { compose.onAllNodesWithText(str(R.string.assistant_list_title)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun pick(name: String) {
        compose.onNode(hasScrollToNodeAction() and SemanticsMatcher("on screen") { it.boundsInRoot.left >= 0f }).performScrollToNode(hasText(name))
        click(name)
    }

    @Test
    fun switchesToABuiltInAssistantAndManagesAUserOne() {
        repository.useStandIn(server, ProviderType.OPENAI, "chat-model")
        val coder = str(R.string.assistant_dev_1_name)
        openCatalogue()
        pick(coder)
        click(str(R.string.assistant_switch_to_this))
        compose.onNode(hasSetTextAction() and hasText(str(R.string.chat_input_hint))).performTextInput("write hello world")
        compose.onNodeWithContentDescription(str(R.string.chat_send_message)).performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("You said: write hello world").fetchSemanticsNodes().isNotEmpty() }
        val system = server.requests.first { it.has("messages") }["messages"].asJsonArray[0].asJsonObject
        assertEquals("system" to str(R.string.assistant_dev_1_prompt), system["role"].asString to system["content"].asString)

        // The drawer's row follows the switch; a user assistant is then added, changed and deleted.
        openCatalogue { compose.onNodeWithText("💻").assertExists() }
        click(str(R.string.assistant_add))
        compose.onNode(hasSetTextAction() and hasText(str(R.string.assistant_name))).performTextInput("Chef")
        compose.onNode(hasSetTextAction() and hasText(str(R.string.assistant_prompt_label))).performTextInput("Cook.")
        click(str(R.string.assistant_confirm_this))
        pick("Chef")
        click(str(R.string.assistant_settings))
        click(str(R.string.assistant_prompt_settings))
        compose.onNode(hasSetTextAction() and hasText("Cook.")).performTextReplacement("Cook Italian food.")
        click(str(R.string.assistant_confirm_this))
        assertEquals("Cook Italian food.", repository.listAssistants().single { it.name == "Chef" }.systemPrompt)
        compose.onNodeWithText(str(R.string.assistant_delete)).performScrollTo().performClick()
        click(str(R.string.action_delete))
        compose.waitUntil { compose.onAllNodesWithText("Chef").fetchSemanticsNodes().isEmpty() }
        assertEquals(null, repository.listAssistants().firstOrNull { it.name == "Chef" })
    }
}
