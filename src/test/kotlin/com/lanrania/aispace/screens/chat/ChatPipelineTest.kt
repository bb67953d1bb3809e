/*
 * Sends chat messages through MainActivity to a StandInServer and checks what reached the request
 * or the screen. Selected knowledge bases feed the system prompt, and web search results show as
 * numbered sources. The provider's own search tools are requested only while enabled. MCP tool
 * calls show as tool events, with an unreachable server shown as an error. Global memories reach
 * the prompt only when the assistant has memory on. send types into the chat input and waits for
 * the echo, and lastSystemPrompt reads the server's recorded requests.
 */
package com.lanrania.aispace.screens.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.MainActivity
import com.lanrania.aispace.R
import com.lanrania.aispace.data.Agent
import com.lanrania.aispace.data.AppFacade
import com.lanrania.aispace.data.KnowledgeCategory
import com.lanrania.aispace.data.KnowledgeItemUpsert
import com.lanrania.aispace.data.ProviderType
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.data.useStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatPipelineTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = StandInServer(apiKey = "test-key")
    private val repository = AppFacade(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = server.close()

    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /**
     * No wait for the input field here; each test is on the chat page when it calls send.
     */
    private fun send(text: String) {
        compose.onNode(hasSetTextAction() and hasText(str(R.string.chat_input_hint))).performTextInput(text)
        compose.onNodeWithContentDescription(str(R.string.chat_send_message)).performClick()
        // substring lets the reply carry more than the echo, such as found web text.
        waitForText("You said: $text", substring = true)
    }

    /**
     * Polls the semantics tree for up to 20 seconds.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The system prompt of the last chat request the stand-in got (title requests have none). */
    private fun lastSystemPrompt(): String = server.requests.filter { it.has("messages") }
        .mapNotNull { request -> request["messages"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["role"].asString == "system" } }
        .last()["content"].asString

    @Test
    fun chosenKnowledgeBasesFeedTheQuestion() {
        repository.useStandIn(server, ProviderType.OPENAI, "chat-model")
        runBlocking {
            // The embedding model is named as provider id, a slash, then model.
            val base = repository.createKnowledgeBase("Kitchen", "", "stand-in-openai/text-embedding-3-small")
            // The note's text lives in its metaJson under "content".
            val note = repository.upsertKnowledgeItem(
                KnowledgeItemUpsert(base.id, KnowledgeCategory.Notes, "Sourdough", metaJson = """{"content":"Feed the sourdough starter with rye flour."}""")
            )
            // Indexed before the question so a search can find the note.
            repository.rebuildKnowledgeItemIndex(note.id)
        }
        send("hello")
        // The status chip reads knowledge off until a base is chosen.
        compose.onNodeWithText(str(R.string.chat_status_knowledge_off)).performClick()
        compose.onNodeWithText("Kitchen").performClick()
        compose.onNodeWithText(str(R.string.action_done)).performClick()
        // The chip changes to name the single chosen base.
        waitForText(str(R.string.chat_status_knowledge_single, "Kitchen"))
        send("how do I feed the sourdough starter")
        // The matching note reaches the system prompt as "[title] text".
        assertTrue(lastSystemPrompt().contains("[Sourdough] Feed the sourdough starter with rye flour."))
    }

    @Test
    fun webSearchResultsBecomeTheReplysSources() {
        repository.useStandIn(server, ProviderType.OPENAI, "chat-model")
        repository.webSearchEnabled = true
        // Web search is pointed at the same server, which answers the search as well.
        repository.webSearchBaseUrl = server.baseUrl
        send("who founded the bakery by the port")
        // The result's title is listed as source number 1.
        waitForText("1. About the bakery")
        compose.onNodeWithText(str(R.string.chat_sources)).assertExists()
        // The result's text reaches the system prompt.
        assertTrue(lastSystemPrompt().contains("founded in 1952"))
    }

    @Test
    fun theModelsOwnSearchIsAskedOfTheProviderOnlyWhenChosen() {
        repository.useStandIn(server, ProviderType.ANTHROPIC, "chat-model")
        repository.webSearchEnabled = true
        // Chooses the provider's own search instead of a search service.
        repository.webSearchProvider = Repository.WEB_SEARCH_BUILTIN
        send("who founded the bakery by the port")
        // The reply carries the web text the provider found.
        waitForText("Found on the web: About the bakery.", substring = true)
        repository.webSearchEnabled = false
        send("and the menu")
        // The request for the second message, found by its text, has no "tools" field once web
        // search is off.
        assertFalse(server.requests.first { "and the menu" in it.toString() }.has("tools"))
    }

    @Test
    fun mcpToolCallsShowAsToolEventsAndADownServerAsAnError() {
        repository.useStandIn(server, ProviderType.OPENAI, "chat-model")
        repository.mcpToolsEnabled = true
        // The MCP endpoint is served by the same server.
        repository.addMcpServer(server.baseUrl + "/mcp")
        send("hello")
        // The chip's label is the MCP text with the web-search-off state filled in.
        compose.onNodeWithText(str(R.string.chat_status_mcp, str(R.string.chat_status_web_search_simple_off))).performClick()
        compose.onNodeWithText(str(R.string.chat_mcp_enable)).performClick()
        compose.onNodeWithText(str(R.string.action_done)).performClick()
        send("count these four words")
        // A finished tool call shows its name and status.
        waitForText("word_count · success")
        compose.onNodeWithText(str(R.string.chat_tool_output, "4 words")).assertExists()
        // The tool's input and output are both shown.
        compose.onNodeWithText(str(R.string.chat_tool_input, "count these four words")).assertExists()

        repository.addMcpServer("http://127.0.0.1:9/mcp")
        // send still waits for the echo, so the reply arrives although one server cannot be
        // reached.
        send("and these three")
        // The failed server shows as an error event for "mcp".
        waitForText("mcp · error")
    }

    @Test
    fun memoriesReachTheRequestOnlyWhenTheAssistantUsesMemory() {
        repository.useStandIn(server, ProviderType.OPENAI, "chat-model")
        // Global memory is switched on for the app.
        repository.globalMemoryEnabled = true
        repository.addGlobalMemory("The user's cat is called Pixel")
        // Saved under the "default" id, so it takes the place of the assistant the chat uses.
        val assistant = Agent("default", "Default assistant", "", "Be brief.", "", 0, "🤖", enableMemory = true)
        repository.saveAssistant(assistant)
        send("what is my cat called")
        // Each memory reaches the prompt as a line starting with "- ".
        assertTrue(lastSystemPrompt().contains("- The user's cat is called Pixel"))
        repository.saveAssistant(assistant.copy(enableMemory = false))
        send("and my dog")
        // With the assistant's memory off, the memory is left out of the prompt.
        assertFalse(lastSystemPrompt().contains("Pixel"))
    }
}
