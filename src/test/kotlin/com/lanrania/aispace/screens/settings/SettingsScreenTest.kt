/*
 * Drives MainActivity end to end through the settings screens against a StandInServer. It adds a
 * provider and a model, tests the connection and chats with the model, then switches the theme and
 * debug mode, edits global memory and the web search limits, and finally deletes local data.
 * Navigation goes through the drawer and the back buttons. Assertions check both what is shown and
 * what AppFacade or SettingsRepository has stored. The steps build on each other, so a single test
 * runs them in sequence.
 */
package com.lanrania.aispace.screens.settings

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.MainActivity
import com.lanrania.aispace.R
import com.lanrania.aispace.data.AppFacade
import com.lanrania.aispace.data.repository.SettingsRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

/**
 * Native graphics mode makes Robolectric render with real graphics code instead of its default
 * mode.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The server accepts only this key, which is the same one the model is given below.
     */
    private val server = StandInServer(apiKey = "test-key")
    private val repository = AppFacade(ApplicationProvider.getApplicationContext())

    /**
     * Closes the server after each test so its port is released.
     */
    @After
    fun stop() = server.close()

    private fun str(id: Int) = compose.activity.getString(id)

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun clickInList(text: String) {
        // Scrolls the scrollable node whose left edge is at or right of the root's origin, so a
        // list laid out off to the left is not the one searched. Clicks the item once it has been
        // scrolled into place.
        compose.onNode(hasScrollToNodeAction() and SemanticsMatcher("on screen") { it.boundsInRoot.left >= 0f }).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Finds a text field by its label and scrolls it into view before input.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(str(label))).performScrollTo()

    /**
     * Each press clicks the node described as back.
     */
    private fun back(times: Int = 1) = repeat(times) { compose.onNodeWithContentDescription(str(R.string.cd_back)).performClick() }

    private fun openDrawer() {
        compose.onNodeWithContentDescription(str(R.string.cd_open_drawer)).performClick()
        // Waits until the drawer's search entry shows, so later clicks can find the drawer's
        // items.
        compose.waitUntil { compose.onNodeWithText(str(R.string.drawer_search)).isDisplayed() }
    }

    private fun openSettings() {
        compose.onNodeWithContentDescription(str(R.string.settings_title)).performClick()
        // Settings is opened from the drawer; the search entry disappearing marks that the drawer
        // has closed.
        compose.waitUntil { !compose.onNodeWithText(str(R.string.drawer_search)).isDisplayed() }
    }

    /**
     * A toast is posted on the main looper, which only runs when idled, so each poll idles it
     * before reading the latest toast. The 20 seconds cover a round trip to the server.
     */
    private fun waitForToast(text: String) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    @Test
    fun setsUpAProviderAndTheAppsOptions() {
        openDrawer()
        openSettings()

        // A provider without a name saves nothing and keeps its form; with one it is listed.
        click(str(R.string.settings_model_management_title))
        click(str(R.string.settings_add_provider))
        field(R.string.settings_api_base_url_compact).performTextInput(server.baseUrl + "/v1")
        click(str(R.string.action_add))
        // The protocol type field still showing means Add without a name kept the form open.
        compose.onNodeWithText(str(R.string.settings_protocol_type)).assertExists()
        field(R.string.settings_provider_name).performTextInput("Local")
        click(str(R.string.action_add))
        // The provider is now listed, and clicking it opens its page.
        clickInList("Local")

        // A model with its key; the connection test's reply shows as a toast; the model is chosen.
        click(str(R.string.settings_add_model))
        field(R.string.settings_model_code).performTextInput("chat-model")
        field(R.string.settings_search_api_key_label).performTextInput("test-key")
        click(str(R.string.action_add))
        click(str(R.string.settings_test_connection))
        // The server echoes the prompt after "You said: ", so this toast shows the request reached
        // it with the model's key.
        waitForToast("You said: " + str(R.string.settings_test_connection_prompt))
        clickInList("chat-model")
        back()
        compose.onNodeWithText("chat-model").assertExists()
        back()

        // The chat uses it.
        openDrawer()
        compose.onNodeWithText(str(R.string.drawer_chat)).performClick()
        compose.waitUntil { compose.onAllNodes(hasSetTextAction() and hasText(str(R.string.chat_input_hint))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText(str(R.string.chat_input_hint))).performTextInput("hello")
        compose.onNodeWithContentDescription(str(R.string.chat_send_message)).performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("You said: hello").fetchSemanticsNodes().isNotEmpty() }
        // server.requests keeps each request body as JSON. The last one came from the chat, so its
        // model field shows which model the chat used.
        assertEquals("chat-model", server.requests.last()["model"].asString)

        // Dark theme, then debug mode brings the remote terminal into the drawer.
        openDrawer()
        openSettings()
        click(str(R.string.settings_common_title))
        click(str(R.string.theme_dark))
        // The choice is stored at once: a new SettingsRepository over the same AppFacade reads it.
        assertEquals("dark", SettingsRepository(repository).themeMode)
        back()
        click(str(R.string.settings_more_title))
        click(str(R.string.settings_debug_title))
        // Clicking the subtitle turns debug mode on.
        click(str(R.string.settings_debug_subtitle))
        back(2)
        openDrawer()
        // The terminal entry sits in the drawer's expanded part, so the drawer is expanded first
        // and collapsed again afterwards.
        compose.onNodeWithText(str(R.string.drawer_expand)).performClick()
        compose.onNodeWithText(str(R.string.drawer_remote_terminal)).assertExists()
        compose.onNodeWithText(str(R.string.drawer_collapse)).performClick()
        openSettings()

        // A global memory is added, then cleared.
        click(str(R.string.settings_global_memory_title))
        field(R.string.settings_global_memory_title).performTextInput("I drink tea")
        click(str(R.string.action_add))
        // Add stores the typed text as a single global memory.
        assertEquals(listOf("I drink tea"), repository.getGlobalMemories().map { it.text })
        click(str(R.string.settings_global_memory_clear_all))
        waitForToast(str(R.string.memory_cleared))
        assertEquals(emptyList<Any>(), repository.getGlobalMemories())
        back()

        // The web search result count is shown again after reopening.
        click(str(R.string.settings_tools_title))
        click(str(R.string.settings_web_search_title))
        // Replacement overwrites the current value instead of appending to it, and Done is clicked
        // after each field.
        field(R.string.settings_search_result_count).performTextReplacement("8")
        click(str(R.string.action_done))
        field(R.string.settings_search_request_timeout).performTextReplacement("7")
        click(str(R.string.action_done))
        back()
        click(str(R.string.settings_web_search_title))
        // Reopening the page shows the saved 8 and 7, and the repository holds them as numbers.
        compose.onNode(hasSetTextAction() and hasText("8")).assertExists()
        compose.onNode(hasSetTextAction() and hasText("7")).assertExists()
        assertEquals(8, repository.webSearchResultCount)
        assertEquals(7, repository.webSearchRequestTimeoutSec)
        back(2)

        // Deleting local data shows the stored values again: the reply animation is back to its default.
        click(str(R.string.settings_more_title))
        click(str(R.string.settings_debug_title))
        // Toggles the reply animation away from its default before deleting, so the reset can be
        // seen.
        click(str(R.string.settings_debug_token_animation_title))
        click(str(R.string.settings_debug_delete_local_data))
        compose.onNodeWithText(str(R.string.settings_confirm)).performClick()
        // The disabled label coming back shows the default after the confirmed deletion. The wait
        // allows up to 10 seconds for the deletion to finish.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(str(R.string.settings_debug_token_animation_disabled)).fetchSemanticsNodes().isNotEmpty() }
    }
}
