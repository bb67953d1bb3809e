/*
 * Seeds one conversation, "Trip", whose message holds an image file and a text attachment, then
 * opens the files screen from the expanded drawer. The test checks that both files are listed with
 * their conversation and metadata, that the category chips filter the list, that the name chip
 * sorts descending and then ascending, and that selecting both and confirming the batch delete
 * empties the list. Finally it reads the message back to check that its image URIs and attachments
 * are cleared and that the image file is gone from disk.
 */
package com.lanrania.aispace.screens.files

import android.net.Uri
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.MainActivity
import com.lanrania.aispace.R
import com.lanrania.aispace.data.AppFacade
import com.lanrania.aispace.data.FileAttachment
import com.lanrania.aispace.data.Message
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilesScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val repository = AppFacade(ApplicationProvider.getApplicationContext())

    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /**
     * Returns the node's top edge in root coordinates, so list order can be compared by position.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun listsFiltersSortsAndDeletesTheFilesOfTheConversations() {
        // The 16 characters written match the size of 16 given to the attachment below.
        val notes = File(compose.activity.cacheDir, "notes.txt").apply { writeText("apple pie recipe") }
        // The image lives where the repository keeps its image files; it needs bytes so it exists
        // and can later be seen deleted.
        val image = repository.imageFile("photo").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val message = Message(
            text = "look", isUser = true, imageUris = listOf(Uri.fromFile(image).toString()),
            attachments = listOf(FileAttachment("f1", Uri.fromFile(notes).toString(), "notes.txt", "text/plain", 16))
        )
        val conversation = runBlocking {
            repository.createNewConversation("default", "Trip", "Default assistant", "").also {
                repository.saveMessages(it.id, "default", listOf(message))
            }
        }
        // Named by the stored message's time, which is kept to the second.
        val stored = runBlocking { repository.getMessagesAsync(conversation.id, "default") }.single()
        // The image's display name is built from the stored time in epoch milliseconds.
        val imageName = str(R.string.file_image_name, stored.timestamp.time)

        compose.onNodeWithContentDescription(str(R.string.cd_open_drawer)).performClick()
        // The files entry is reached only after the drawer is expanded.
        compose.onNodeWithText(str(R.string.drawer_expand)).performClick()
        compose.onNodeWithText(str(R.string.drawer_files)).performClick()
        compose.waitUntil(10_000) { compose.onNodeWithText("notes.txt").isDisplayed() }
        compose.onNodeWithText(imageName).assertExists()
        // Each of the two items shows "Trip ·" in its metadata; the unmerged tree is searched
        // because that text is a child of a merged item node.
        assertEquals(2, compose.onAllNodesWithText("Trip ·", substring = true, useUnmergedTree = true).fetchSemanticsNodes().size)
        // Size and type come from the attachment: 16 formatted as "16 B" and "text/plain".
        compose.onNodeWithText(str(R.string.file_meta, "16 B", "text/plain")).assertExists()

        compose.onNodeWithText(str(R.string.file_category_image)).performClick()
        // The Image chip hides the text file.
        compose.onNodeWithText("notes.txt").assertDoesNotExist()
        compose.onNodeWithText(str(R.string.file_category_all)).performClick()

        // By name, descending first; the same chip again turns it ascending.
        compose.onNodeWithText(str(R.string.file_sort_name)).performClick()
        // On the first tap the name sort is descending, which puts notes.txt above the image.
        assertTrue(top("notes.txt") < top(imageName))
        compose.onNodeWithText(str(R.string.file_sort_name)).performClick()
        assertTrue(top(imageName) < top("notes.txt"))

        // A long press opens the item's menu; Select starts choosing, a tap adds another.
        compose.onNodeWithText("notes.txt").performTouchInput { longClick() }
        compose.onNodeWithText(str(R.string.action_select)).performClick()
        compose.onNodeWithText(imageName).performClick()
        // The long-pressed item and the tapped one make a selection of 2.
        compose.onNodeWithText(str(R.string.file_selected_count, 2)).assertExists()
        compose.onNodeWithContentDescription(str(R.string.file_batch_delete)).performClick()
        // The confirmation dialog names how many files will be deleted.
        compose.onNodeWithText(str(R.string.file_delete_message, 2)).assertExists()
        compose.onNodeWithText(str(R.string.action_delete)).performClick()
        compose.waitUntil(10_000) { compose.onNodeWithText(str(R.string.file_empty)).isDisplayed() }

        val kept = runBlocking { repository.getMessagesAsync(conversation.id, "default") }.single()
        // Deleting from the files screen also strips the references from the stored message, which
        // itself is kept.
        assertEquals(emptyList<String>() to emptyList<FileAttachment>(), kept.imageUris to kept.attachments)
        // The image's file on disk is removed together with its reference.
        assertTrue(!image.exists())
    }
}
