/*
 * Builds a knowledge base through the UI against a StandInServer: it creates the base with an
 * embedding model, adds a note, a single URL and a crawled site, then imports three files at once
 * to check duplicate skipping and name clash handling. It then checks search both on screen and
 * through repository.searchKnowledge, re-indexes and deletes the note, and deletes the base. The
 * helpers wrap the click, fill and wait steps; the waits poll the semantics tree or the latest
 * toast, because indexing runs asynchronously.
 */
package com.lanrania.aispace.screens.knowledge

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
import com.lanrania.aispace.data.TestFilesProvider
import com.lanrania.aispace.data.useStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KnowledgeBaseScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = StandInServer(apiKey = "test-key")
    private val repository = AppFacade(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = server.close()

    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /**
     * Taps the only node whose whole text matches; it fails if several match.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Tabs may be scrolled out of view, so each is scrolled to before the tap.
     */
    private fun tab(label: Int) = compose.onNodeWithText(str(label)).performScrollTo().performClick()

    private fun waitFor(text: String, count: Int = 1) = compose.waitUntil(20_000) {
        // Counts substring matches, so waitFor(ready, 3) waits for three items to reach the ready
        // state.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size >= count
    }

    /**
     * Fields are found by the label or placeholder text they show.
     */
    private fun fill(label: Int, text: String) = compose.onNode(hasSetTextAction() and hasText(str(label))).performTextInput(text)

    /** Adds through one of the add dialogs: its chip, its one field, its confirm button. */
    private fun add(chip: Int, field: Int, text: String, confirm: Int) {
        click(str(chip))
        fill(field, text)
        click(str(confirm))
    }

    private fun waitForToast(text: String) = compose.waitUntil(20_000) {
        // Idles the main looper on every poll so toasts posted from background work are shown
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    /** Picks the files at once. */
    private fun importFiles(vararg uris: android.net.Uri) {
        click(str(R.string.knowledge_add_file))
        val activity = shadowOf(compose.activity)
        val picker = activity.nextStartedActivityForResult
        // The clip's label is empty; the first URI starts the clip and the rest are added as
        // items, so at least one URI is required.
        val clip = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // The result carries clipData instead of data, which is the multi-pick form of the result.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    @Test
    fun buildsSearchesAndRemovesAKnowledgeBase() {
        repository.useStandIn(server, ProviderType.OPENAI, "chat-model")
        val docs = Robolectric.setupContentProvider(TestFilesProvider::class.java, "docs")
        // recipes-copy.txt has the same bytes as recipes.txt under another name.
        val recipes = docs.add("recipes.txt", "", "text/plain", "Knead the dough ten minutes, then let it rise.".toByteArray())
        val recipesCopy = docs.add("recipes-copy.txt", "", "text/plain", "Knead the dough ten minutes, then let it rise.".toByteArray())
        // This file reuses the name recipes.txt but with different content.
        val otherRecipes = docs.add("recipes.txt", "", "text/plain", "Bake the rye loaf for forty minutes.".toByteArray())
        compose.onNodeWithContentDescription(str(R.string.cd_open_drawer)).performClick()
        click(str(R.string.drawer_expand))
        click(str(R.string.drawer_knowledge_base))
        compose.waitUntil { !compose.onNodeWithText(str(R.string.drawer_search)).isDisplayed() }

        click(str(R.string.knowledge_create))
        fill(R.string.knowledge_name, "Kitchen")
        click(str(R.string.knowledge_unselected))
        // The embedding model is chosen by the entry's displayed label.
        click("stand-in-openai · text-embedding-3-small")
        click(str(R.string.action_create))

        // A note, a link and a crawled site are indexed.
        waitFor(str(R.string.knowledge_category_notes))
        tab(R.string.knowledge_category_notes)
        click(str(R.string.knowledge_add_note))
        fill(R.string.knowledge_note_title, "Sourdough")
        fill(R.string.knowledge_note_content, "Feed the sourdough starter with rye flour every morning.")
        click(str(R.string.action_save))
        waitFor(str(R.string.knowledge_status_ready))
        tab(R.string.knowledge_category_urls)
        // Both the URL and the site are served by the same server under its baseUrl.
        add(R.string.knowledge_add_url, R.string.knowledge_url, server.baseUrl + "/site/about.html", R.string.action_save)
        waitFor(str(R.string.knowledge_status_ready))
        tab(R.string.knowledge_category_websites)
        add(R.string.knowledge_crawl_site, R.string.knowledge_url, server.baseUrl + "/site/index.html", R.string.knowledge_crawl)
        // Waits for three ready items: the note, the URL and the crawled site.
        waitFor(str(R.string.knowledge_status_ready), count = 3)
        // "Harbor Bakery" appears only as a result of the crawl.
        compose.onNodeWithText("Harbor Bakery").assertExists()

        // In one pick, a copy of a file picked before it is skipped; another file of the same name
        // clashes, and both are kept.
        tab(R.string.knowledge_category_files)
        importFiles(recipes, recipesCopy, otherRecipes)
        // The copy is skipped and named in a toast, because its content matches a file picked
        // earlier in the same import.
        waitForToast(str(R.string.knowledge_duplicate_skipped, "recipes-copy.txt"))
        waitFor(str(R.string.knowledge_keep_both))
        click(str(R.string.knowledge_keep_both))
        // Keep both stores the clashing file under a numbered name.
        waitFor("recipes (2).txt")

        // The note's passage ranks first for its own words.
        compose.onNodeWithContentDescription(str(R.string.knowledge_search)).performClick()
        // The only editable field on the search screen is the query.
        compose.onNode(hasSetTextAction()).performTextInput("sourdough starter rye flour")
        compose.onNodeWithContentDescription(str(R.string.knowledge_search)).performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Sourdough").fetchSemanticsNodes().isNotEmpty() }
        // The same query is run through the repository over every base, so the ranking is checked
        // apart from the UI.
        val hits = runBlocking { repository.searchKnowledge(repository.listKnowledgeBases().map { it.id }, "sourdough starter rye flour") }
        assertEquals("Sourdough", hits.first().itemTitle)
        compose.onNodeWithContentDescription(str(R.string.cd_back)).performClick()

        // The note is indexed again, then deleted.
        tab(R.string.knowledge_category_notes)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Sourdough").fetchSemanticsNodes().isNotEmpty() }
        click("Sourdough")
        // Re-indexing is started from the item's menu and reported by toast.
        click(str(R.string.knowledge_retry_index))
        waitForToast(str(R.string.knowledge_index_completed))
        click("Sourdough")
        click(str(R.string.action_delete))
        // The confirmation dialog names the item being deleted.
        compose.onNodeWithText(str(R.string.knowledge_item_delete_message, "Sourdough")).assertExists()
        click(str(R.string.action_delete))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Sourdough").fetchSemanticsNodes().isEmpty() }

        // The base is deleted from its settings; the list no longer has it.
        compose.onNodeWithContentDescription(str(R.string.knowledge_settings)).performClick()
        click(str(R.string.knowledge_delete_title))
        click(str(R.string.action_delete))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Kitchen").fetchSemanticsNodes().isEmpty() }
        // After the delete the repository lists no bases at all.
        assertEquals(emptyList<Any>(), runBlocking { repository.listKnowledgeBases() })
    }
}
