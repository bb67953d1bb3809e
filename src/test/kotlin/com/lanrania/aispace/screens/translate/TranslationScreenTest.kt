/*
 * Runs a translation through MainActivity against the StandInServer. It checks the streamed
 * result, the prompt sent, what is stored under TRANSLATION_ASSISTANT_ID, the drawer's list of
 * translations, the New action, and a stream that fails on a wrong key. The steps share one
 * history, so later assertions depend on what earlier ones stored. The repository is pointed at
 * the server before the drawer is used.
 */
package com.lanrania.aispace.screens.translate

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TranslationScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = StandInServer(apiKey = "test-key")
    private val repository = AppFacade(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = server.close()

    private fun str(id: Int) = compose.activity.getString(id)

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun translate(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText(str(R.string.translation_start)).performClick()
    }

    /**
     * Reads every stored translation conversation with its messages, each as a pair of whether the
     * user sent it and its text. It blocks because the repository calls suspend.
     */
    private fun stored() = runBlocking {
        repository.getConversationsAsync(TRANSLATION_ASSISTANT_ID).map { conversation ->
            conversation to repository.getMessagesAsync(conversation.id, TRANSLATION_ASSISTANT_ID).map { it.isUser to it.text }
        }
    }

    @Test
    fun translatesWithStreamedResultKeepsItAndStartsAnew() {
        // Points the app at the server as an OpenAI-type provider with the model "thinker".
        repository.useStandIn(server, ProviderType.OPENAI, "thinker")
        compose.onNodeWithContentDescription(str(R.string.cd_open_drawer)).performClick()
        compose.onNodeWithText(str(R.string.drawer_expand)).performClick()
        compose.onNodeWithText(str(R.string.drawer_translation)).performClick()
        compose.onNodeWithContentDescription(str(R.string.translation_pick_source)).performClick()
        compose.onNodeWithText(str(R.string.translation_language_english)).performClick()
        compose.onNodeWithContentDescription(str(R.string.translation_pick_target)).performClick()
        // English and French are picked explicitly, so the prompt names them instead of auto
        // values.
        compose.onNodeWithText(str(R.string.translation_language_french)).performClick()

        translate("Good morning")
        waitForText("You said: Good morning")
        // The start button comes back once the stream ends, so the stored result is final before
        // it is read.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(str(R.string.translation_start)).fetchSemanticsNodes().isNotEmpty() }
        // The first message of the last request carries the prompt.
        val prompt = server.requests.last()["messages"].asJsonArray[0].asJsonObject["content"].asString
        // Ending with the no-reasoning suffix shows that reasoning is off in this flow. The prompt
        // itself serves as the failure message.
        assertTrue(prompt, prompt.contains("Source language: English. Target language: French.") && prompt.endsWith(str(R.string.translation_prompt_no_reasoning_suffix)))
        // The reply's thinking is left out of the result that is kept.
        val (conversation, messages) = stored().single()
        // Exactly one conversation exists, holding the source as the user message and the reply as
        // the kept result.
        assertEquals(listOf(true to "Good morning", false to "You said: Good morning"), messages)
        // The conversation's title is the source text, and its last message is the result.
        assertEquals("Good morning" to "You said: Good morning", conversation.title to conversation.lastMessage)

        // The drawer lists the translation conversations on this route.
        compose.onNodeWithContentDescription(str(R.string.cd_open_drawer)).performClick()
        waitForText("Good morning")
        compose.onNodeWithText(str(R.string.drawer_collapse)).performClick()
        // Choosing the entry closes the drawer and opens that conversation.
        compose.onNodeWithText("Good morning").performClick()
        compose.waitUntil { !compose.onNodeWithText(str(R.string.drawer_search)).isDisplayed() }

        // New clears both panels.
        compose.onNodeWithContentDescription(str(R.string.translation_new)).performClick()
        waitForText(str(R.string.translation_source_hint))
        // Tapping the result label shows that panel; the hint showing means the panel is empty.
        compose.onNodeWithText(str(R.string.translation_result)).performClick()
        compose.onNodeWithText(str(R.string.translation_result_hint)).assertExists()

        // A stream error shows a toast and keeps no reply.
        repository.useStandIn(server, ProviderType.OPENAI, "thinker", key = "wrong-key")
        // Goes back to the source panel to type.
        compose.onNodeWithText(str(R.string.translation_source)).performClick()
        translate("Bonsoir")
        // The page's work runs on the main thread, which only turns while the test idles it.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.contains(str(R.string.error_http_401)) == true
        }
        waitForText(str(R.string.translation_start))
        // The failed conversation is listed first and keeps only the user's text.
        assertEquals(listOf(true to "Bonsoir"), stored().first().second)

        // Choosing the first translation in the drawer shows its source and result again.
        compose.onNodeWithContentDescription(str(R.string.cd_open_drawer)).performClick()
        compose.onNodeWithText("Good morning").performClick()
        compose.waitUntil { !compose.onNodeWithText(str(R.string.drawer_search)).isDisplayed() }
        // The text may match more than one node, so the first match is the one checked to be on
        // screen.
        compose.onAllNodesWithText("You said: Good morning")[0].assertIsDisplayed()
    }
}
