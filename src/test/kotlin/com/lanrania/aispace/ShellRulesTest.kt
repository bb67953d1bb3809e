/*
 * Checks app-shell rules under Robolectric: where the drawer animation settles, how conversation
 * selection is refreshed after a delete, that conversation reloads keep a selection made while
 * they fetch, and that conversations and messages written through one AppFacade are read back by a
 * new one. The drawer test runs settleDrawerAnimation on a hand-made frame clock, so no real time
 * passes. The other tests call the top-level selection and reload functions directly on an
 * AppState held in a mutableStateOf. In those tests the repository is the only shared piece.
 */
package com.lanrania.aispace

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.data.AppFacade
import com.lanrania.aispace.data.AppState
import com.lanrania.aispace.data.Message
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.navigation.LayeredNavigatorState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellRulesTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own AppFacade
     * object.
     */
    private val repository = AppFacade(ApplicationProvider.getApplicationContext())

    /** Advances 16 ms a frame, so animations run to their end at once. */
    private val frames = object : MonotonicFrameClock {
        // Kept on the object, so the clock keeps growing across the settle calls of one test.
        var time = 0L
        // Returns at once with the clock moved one frame ahead, so an animation advances frame by
        // frame without real delays.
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R {
            time += 16_000_000L
            return onFrame(time)
        }
    }

    /**
     * Passing the clock to runBlocking puts it in the coroutine context, where Animatable looks
     * for a MonotonicFrameClock. The result pairs the final offset with the number of resets
     * counted, between the bounds -600 and 0.
     */
    private fun settle(velocity: Float, from: Float): Pair<Float, Int> = runBlocking(frames) {
        val offset = Animatable(from)
        val dispatched = mutableStateOf(false)
        val resets = mutableStateOf(0)
        // The dispatched and resets states are new for every call, so one case's count cannot leak
        // into the next.
        settleDrawerAnimation(velocity, offset, -600f, 0f, dispatched, resets, ::dispatchDrawerUiResetIfNeeded)
        offset.value to resets.value
    }

    @Test
    fun drawerSettlesByVelocityThenByPosition() {
        // A positive velocity wins over position: from -590, only 10 away from -600, the drawer
        // still settles at 0 and one reset is counted.
        assertEquals(0f to 1, settle(velocity = 1f, from = -590f))
        // With no velocity the position decides: -250 lies on the 0 side of the midpoint -300, so
        // it settles at 0.
        assertEquals(0f to 1, settle(velocity = 0f, from = -250f))
        // -350 lies on the -600 side of -300, so it settles at -600 and no reset is dispatched.
        assertEquals(-600f to 0, settle(velocity = 0f, from = -350f))
    }

    @Test
    fun deletingTheCurrentConversationSelectsTheFirstLeft() = runBlocking {
        val first = repository.createNewConversation("default", "a", "n", "p")
        val second = repository.createNewConversation("default", "b", "n", "p")
        // The navigator starts on Files, so the switch to Chat below comes from the refresh.
        val navigator = LayeredNavigatorState<OverlayRoute>(MainRoute.Files)
        // "t" is not the id of any conversation, which lets the Translation refresh below show a
        // replaced selection.
        val state = mutableStateOf(AppState(currentConversationId = second.id, currentTranslationConversationId = "t"))

        repository.deleteConversation(second.id)
        // The deleted id was the current chat selection, so the first remaining conversation is
        // selected, the list is reloaded without it and the main route moves to Chat.
        refreshConversationSelection(repository, "default", MainRoute.Files, navigator, state, second.id)
        assertEquals(first.id, state.value.currentConversationId)
        assertEquals(listOf(first.id), state.value.conversations.map { it.id })
        assertEquals(MainRoute.Chat, navigator.currentMainRoute)

        // Another route's selection: a current id still listed stays, and none is left once the
        // list is empty.
        refreshConversationSelection(repository, "default", MainRoute.Translation, navigator, state, "x")
        // "t" was not listed, so the Translation selection becomes the first listed conversation.
        assertEquals(first.id, state.value.currentTranslationConversationId)
        repository.deleteConversation(first.id)
        refreshConversationSelection(repository, "default", MainRoute.Translation, navigator, state, first.id)
        // With the last conversation deleted the list is empty, so the Translation selection
        // becomes null.
        assertNull(state.value.currentTranslationConversationId)
    }

    @Test
    fun aConversationReloadKeepsWhatChangedWhileItFetched() = runBlocking {
        val conversation = repository.createNewConversation("default", "a", "n", "p")
        val state = mutableStateOf(AppState(currentAssistantId = "default"))
        // Six reload paths, run one after another against the same state.
        val reloads = listOf<suspend () -> Unit>(
            { reloadAssistantConversations(repository, state) },
            { reloadDrawerAssistantConversations(repository, "default", state) },
            { reloadConversationsForAssistant(repository, "default", state) },
            { syncConversationsOnDrawerChange(true, repository, MainRoute.Chat, mutableStateOf(false), state) },
            { reloadImageGenerationConversations(repository, state) },
            { reloadTranslationConversations(repository, state) }
        )
        // The fetch waits on the database helper while the user picks a conversation.
        val helper = Repository::class.java.getDeclaredField("database").apply { isAccessible = true }.get(repository)
        reloads.forEachIndexed { index, reload ->
            val job = synchronized(helper) {
                launch(Dispatchers.Unconfined) { reload() }
                    .also { state.value = state.value.copy(currentConversationId = "picked $index") }
            }
            // Waits for the reload to write its result.
            job.join()
            // The reload kept the newer pick instead of writing back the id it saw when it
            // started.
            assertEquals("picked $index", state.value.currentConversationId)
            // The first four reloads fill the list with the default assistant's conversations,
            // which include the one created above. The image-generation and translation reloads
            // fill it with lists that lack it.
            assertEquals(index < 4, state.value.conversations.any { it.id == conversation.id })
        }
    }

    @Test
    fun conversationsAndMessagesSurviveANewRepository() = runBlocking {
        val conversation = repository.createNewConversation("default", "Notes", "n", "p")
        repository.saveMessages(conversation.id, "default", listOf(Message(text = "hello", isUser = true)))
        repository.updateLastMessage(conversation.id, "hello")
        repository.updateConversationTitle(conversation.id, "Renamed")

        // A second AppFacade can only see what the first wrote to storage, not anything held in
        // its memory.
        val reopened = AppFacade(ApplicationProvider.getApplicationContext())
        // single() also fails the test unless exactly one conversation is stored for "default".
        val stored = reopened.getConversationsAsync("default").single()
        // The title comes from the rename and the last message from updateLastMessage, not from
        // the saved messages list.
        assertEquals("Renamed" to "hello", stored.title to stored.lastMessage)
        val messages = reopened.getMessagesAsync(conversation.id, "default")
        assertEquals(listOf("hello" to true), messages.map { it.text to it.isUser })
    }
}
