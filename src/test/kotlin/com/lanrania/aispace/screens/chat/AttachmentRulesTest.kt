/*
 * Checks how attachments reach a request: NetworkMessageBuilder keeps images on the latest user
 * turn only, AttachmentPromptBuilder adds no text for images but inlines a text file under a
 * header, and RemoveImageUriAction removes one matching URI rather than every match.
 */
package com.lanrania.aispace.screens.chat

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.data.AttachmentPromptBuilder
import com.lanrania.aispace.data.FileAttachment
import com.lanrania.aispace.data.Message
import com.lanrania.aispace.data.NetworkMessageBuilder
import com.lanrania.aispace.network.ContentItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AttachmentRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun onlyTheLatestUserTurnCarriesItsImages() = runBlocking {
        val messages = listOf(
            Message(text = "first", isUser = true, imageUris = listOf("data:image/png;base64,AAAA")),
            Message(text = "reply"),
            Message(text = "second", isUser = true, imageUris = listOf("data:image/png;base64,BBBB"))
        )
        // The system prompt becomes the first message, ahead of the conversation's turns.
        val built = NetworkMessageBuilder.build(context, messages, "be brief", isImageGenerationService = false)
        assertEquals(listOf("system", "user", "assistant", "user"), built.map { it.role })
        // The earlier user turn is sent as plain text, without its image.
        assertEquals("first", built[1].content)
        @Suppress("UNCHECKED_CAST")
        val parts = built[3].content as List<ContentItem>
        // Only the latest turn's image URL is in its parts.
        assertEquals(listOf("data:image/png;base64,BBBB"), parts.mapNotNull { it.image_url?.url })
    }

    @Test
    fun imageAttachmentsAddNoTextAndTextFilesAddTheirContents() = runBlocking {
        // The attachment's uri is a plain file path.
        val file = File(context.cacheDir, "notes.txt").apply { writeText("buy milk") }
        val image = FileAttachment(id = "i", uri = "unused", displayName = "photo.png", mimeType = "image/png")
        val text = FileAttachment(id = "t", uri = file.path, displayName = "notes.txt", mimeType = "text/plain")
        val enriched = AttachmentPromptBuilder.enrichMessages(
            listOf(
                Message(text = "look", isUser = true, attachments = listOf(image)),
                Message(isUser = true, attachments = listOf(image, text))
            ),
            context
        )
        // The image adds nothing, so the text stays "look".
        assertEquals("look", enriched[0].text)
        // A message with no text gets only the header "[File: name (type)]", a line break and the
        // file's contents; the image beside it adds nothing.
        assertEquals("[File: notes.txt (text/plain)]\nbuy milk", enriched[1].text)
    }

    @Test
    fun removingOneOfTwoEqualImagesKeepsTheOther() {
        var uris = listOf("a", "b", "a")
        // The action is built with the current list and then invoked; the new list arrives through
        // the callback.
        RemoveImageUriAction({ uris = it }, uris, "a")()
        // Only the first "a" was removed, so the later one keeps its place.
        assertEquals(listOf("b", "a"), uris)
    }
}
