/*
 * Unit tests for chat helpers: the think-block timing kept by reconcileThinkMeta, the preview
 * label chosen by userPreviewText, and the scroll rules of updateStickToBottom and
 * syncOverlayScroll. Each test calls a helper directly with plain values, then checks either the
 * returned value or the state written back through its callbacks.
 */
package com.lanrania.aispace.viewmodel

import androidx.compose.foundation.lazy.LazyListState
import com.lanrania.aispace.data.FileAttachment
import com.lanrania.aispace.data.ThinkMeta
import com.lanrania.aispace.screens.chat.syncOverlayScroll
import com.lanrania.aispace.screens.chat.updateStickToBottom
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatRulesTest {
    @Test
    fun thinkBlocksGetStartedAndClosedOnce() {
        // A single unclosed <think> tag yields one entry for block 0 that equals ThinkMeta(0,
        // startAtMs = 1_000L), with its other fields at their defaults.
        val open = reconcileThinkMeta(emptyList(), "<think>weighing", startedAtMillis = 1_000L)
        assertEquals(listOf(ThinkMeta(0, startAtMs = 1_000L)), open)

        // The clock is read before the call, so any end time stamped during the call must be at
        // least this value.
        val before = System.currentTimeMillis()
        val closed = reconcileThinkMeta(open, "<think>weighing</think>Answer<think>more", startedAtMillis = 1_000L)
        assertEquals(1_000L, closed[0].startAtMs)
        assertTrue(closed[0].endAtMs!! >= before)
        // durationSec holds whole seconds, truncated: an end at 3_700 ms gives (3_700 - 1_000) /
        // 1000 = 2.
        assertEquals(((closed[0].endAtMs!! - 1_000L) / 1000L).toInt(), closed[0].durationSec)
        // A later block starts when it appears and stays open.
        assertTrue(closed[1].startAtMs!! >= before)
        assertNull(closed[1].endAtMs)

        // A block already closed keeps its timing.
        assertEquals(closed[0], reconcileThinkMeta(closed, "<think>weighing</think>Answer", startedAtMillis = 1_000L)[0])
    }

    @Test
    fun previewTextPrefersTheTextThenNamesWhatWasSent() {
        val file = FileAttachment(id = "f", displayName = "a.txt", mimeType = "text/plain")
        // This local helper fixes the three fallback labels, so each assertion shows which label
        // was picked.
        fun preview(text: String, images: List<String>, files: List<FileAttachment>) =
            userPreviewText(text, images, files, "both", "images", "files")
        assertEquals("hi", preview("hi", listOf("img"), listOf(file)))
        // Whitespace-only text counts as empty, so with both an image and a file the "both" label
        // wins.
        assertEquals("both", preview(" ", listOf("img"), listOf(file)))
        assertEquals("images", preview("", listOf("img"), emptyList()))
        assertEquals("files", preview("", emptyList(), listOf(file)))
        // When nothing was sent, the result is the empty string.
        assertEquals("", preview("", emptyList(), emptyList()))
    }

    @Test
    fun onlyUserScrollsChangeStickToBottomAndOverlayChangesAreRecorded() = runBlocking {
        var stick = true
        // A programmatic scroll leaves the flag at true even though false is passed; only the user
        // scroll below writes false.
        updateStickToBottom(isProgrammaticScroll = true, shouldStickToBottom = false) { stick = it }
        assertTrue(stick)
        updateStickToBottom(isProgrammaticScroll = false, shouldStickToBottom = false) { stick = it }
        assertEquals(false, stick)

        var signature = "a"
        var nearBottom = true
        val list = LazyListState()
        // With false as the pair's first value and the unchanged signature "a", the signature
        // stays "a" and nearBottom is set to false.
        syncOverlayScroll(false to "a", signature, { signature = it }, nearBottom, { nearBottom = it }, true, list) {}
        assertEquals("a" to false, signature to nearBottom)
        // With true and a new signature "b", both new values are written back.
        syncOverlayScroll(true to "b", signature, { signature = it }, nearBottom, { nearBottom = it }, true, list) {}
        assertEquals("b" to true, signature to nearBottom)
    }
}
