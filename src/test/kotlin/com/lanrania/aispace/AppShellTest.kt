/*
 * Robolectric Compose tests drive MainActivity through its drawer. They cover the start state,
 * opening and closing the drawer by icon and by swipe, moving to the Files route, and creating,
 * renaming, pinning, selecting and deleting conversations. Texts are looked up from resources
 * through the activity, so the checks follow the app's strings rather than fixed words.
 * Conversation titles are checked both on screen and in storage through AppFacade.
 */
package com.lanrania.aispace

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.isDisplayed
import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.data.AppFacade
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * NATIVE graphics mode makes layout and drawing use real rendering, which the displayed checks on
 * positioned nodes rely on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun str(id: Int) = compose.activity.getString(id)

    /**
     * The drawer stays composed while closed, so the test asks whether its search entry is
     * displayed rather than whether it exists.
     */
    private fun drawerShown() = compose.onNodeWithText(str(R.string.drawer_search)).isDisplayed()

    private fun openDrawer() {
        compose.onNodeWithContentDescription(str(R.string.cd_open_drawer)).performClick()
        // Waiting for the entry and then for idle lets the opening animation settle before the
        // next touch.
        compose.waitUntil { drawerShown() }
        compose.waitForIdle()
    }

    /**
     * Blocks on the stored conversations of the "default" assistant, in the order the store
     * returns them.
     */
    private fun titlesInDrawer() = runBlocking {
        AppFacade(ApplicationProvider.getApplicationContext()).getConversationsAsync("default").map { it.title }
    }

    @Test
    fun startsOnChatRouteWithDrawerClosed() {
        compose.onNodeWithContentDescription(str(R.string.cd_open_drawer)).assertIsDisplayed()
        // The chat label appears on more than one node, so the test takes the first match.
        compose.onAllNodesWithText(str(R.string.drawer_chat))[0].assertIsDisplayed()
        compose.onNodeWithText(str(R.string.drawer_search)).assertIsNotDisplayed()
    }

    @Test
    fun menuIconDragAndEntriesMoveTheDrawer() {
        openDrawer()
        // A fling to the left settles it closed.
        compose.onRoot().performTouchInput { swipeLeft(startX = width * 0.7f, endX = 0f) }
        // The drawer is not displayed while it is off to the left, so this waits out the closing
        // animation.
        compose.waitUntil { !drawerShown() }
        // A drag to the right over the content opens it again.
        compose.onRoot().performTouchInput { swipeRight(startX = 10f, endX = centerX) }
        compose.waitUntil { drawerShown() }
        compose.waitForIdle()
        // The lower entries open below the Expand toggle.
        compose.onNodeWithText(str(R.string.drawer_expand)).performClick()
        compose.onNodeWithText(str(R.string.drawer_files)).performClick()
        compose.waitUntil { !drawerShown() }
        // The Files route's title shows; the drawer's own entry is off screen.
        compose.onAllNodesWithText(str(R.string.drawer_files))[0].assertIsDisplayed()
        compose.onAllNodesWithText(str(R.string.drawer_files))[1].assertIsNotDisplayed()
    }

    @Test
    fun conversationsAreCreatedSelectedPinnedRenamedAndDeleted() {
        val newTitle = str(R.string.conversation_new)
        // The last node with the chat label is the drawer's entry. Each tap on it starts a new
        // conversation and closes the drawer, so the loop leaves two conversations.
        repeat(2) {
            openDrawer()
            compose.onAllNodesWithText(str(R.string.drawer_chat)).onLast().performClick()
            compose.waitUntil { !drawerShown() }
        }
        // Both new conversations carry the default title, so storage holds that title twice.
        assertEquals(listOf(newTitle, newTitle), titlesInDrawer())

        openDrawer()
        // The second row is the older conversation; long-press it and rename it.
        compose.onAllNodesWithText(newTitle)[2].performTouchInput { longClick() }
        compose.onNodeWithText(str(R.string.drawer_edit_conversation_name)).performClick()
        // The field is found by its set-text action plus its current title, so the row labels with
        // the same text are not matched.
        compose.onNode(hasSetTextAction() and hasText(newTitle)).performTextReplacement("Trip plans")
        compose.onNodeWithText(str(R.string.action_save)).performClick()
        // Saving is awaited by time, up to ten seconds, both for the row's new label and for the
        // confirmation toast.
        compose.waitUntil(10_000) { compose.onNodeWithText("Trip plans").isDisplayed() }
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == str(R.string.drawer_conversation_renamed) }

        // Pinning lists it under the pinned header.
        compose.onNodeWithText("Trip plans").performTouchInput { longClick() }
        compose.onNodeWithText(str(R.string.drawer_pin_conversation)).performClick()
        // The pinned header appearing shows that the pin took effect.
        compose.onNodeWithText(str(R.string.drawer_pinned_selected)).assertIsDisplayed()

        // Selecting it makes it current and closes the drawer.
        compose.onNodeWithText("Trip plans").performClick()
        compose.waitUntil { !drawerShown() }
        // The first match is the current conversation's title outside the drawer.
        compose.onAllNodesWithText("Trip plans")[0].assertIsDisplayed()

        // Deleting the current one makes the other conversation current.
        openDrawer()
        // With the drawer open, the second match is the conversation's row.
        compose.onAllNodesWithText("Trip plans")[1].performTouchInput { longClick() }
        // The menu now offers to unpin, which shows the pin was kept.
        compose.onNodeWithText(str(R.string.drawer_unpin_conversation)).assertIsDisplayed()
        compose.onNodeWithText(str(R.string.drawer_delete_conversation)).performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == str(R.string.drawer_conversation_deleted) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Trip plans").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf(newTitle), titlesInDrawer())
        compose.onNodeWithText(str(R.string.drawer_pinned_selected)).assertDoesNotExist()
        // The two remaining nodes with the default title are the current conversation's title and
        // its drawer row.
        assertEquals(2, compose.onAllNodesWithText(newTitle).fetchSemanticsNodes().size)
    }
}
