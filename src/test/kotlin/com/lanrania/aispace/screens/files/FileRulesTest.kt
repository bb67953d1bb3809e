/*
 * Checks two rules behind the files screen: how LoadHistoryFiles turns a conversation's stored
 * attachments and image URIs into items with a FileCategory, and how filterAndSortFiles filters a
 * list of HistoryFileItem by category and orders it by time, name or size in either direction. The
 * first test saves one message through AppFacade and loads it back; the second builds items by
 * hand and calls the filter directly.
 */
package com.lanrania.aispace.screens.files

import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.data.AppFacade
import com.lanrania.aispace.data.FileAttachment
import com.lanrania.aispace.data.Message
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileRulesTest {
    @Test
    fun attachmentsTakeTheirCategoryFromTheirTypeAndImagesAreImages() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val repository = AppFacade(context)
        val conversation = repository.createNewConversation("default", "Work", "Default assistant", "")
        val files = listOf("report.pdf" to "application/pdf", "table.xlsx" to "application/vnd.ms-excel", "data.csv" to "text/csv",
            "photo.jpg" to "image/jpeg", "archive.zip" to "application/zip")
            .map { (name, type) -> FileAttachment(name, "file:///$name", name, type, 1) }
        // The message holds five attachments and one image URI, the image coming after them in the
        // expected order.
        repository.saveMessages(conversation.id, "default", listOf(Message(isUser = true, attachments = files, imageUris = listOf("file:///a.png"))))

        // LoadHistoryFiles is built first and then invoked to run the load.
        val items = LoadHistoryFiles(repository, "default", context)()
        assertEquals(
            listOf(FileCategory.Document, FileCategory.Document, FileCategory.Text, FileCategory.Image, FileCategory.Other, FileCategory.Image),
            items.map { it.category }
        )
        // Each item carries the title of the conversation it came from.
        assertEquals("Work", items.last().conversationTitle)
    }

    @Test
    fun filesAreFilteredByCategoryAndSortedEitherWay() {
        fun item(name: String, category: FileCategory, size: Long?, time: Long) =
            HistoryFileItem(name, name, category, size, time, "c", "c", "m", null)
        // Times are b=2, A=3, c=1 and sizes b=30, A=null, c=10, so a size sort descending gives b,
        // c, A.
        val items = listOf(item("b.txt", FileCategory.Text, 30, 2), item("A.png", FileCategory.Image, null, 3), item("c.pdf", FileCategory.Document, 10, 1))
        fun names(category: FileCategory, sort: FileSort, direction: SortDirection) =
            filterAndSortFiles(items, category, sort, direction).map { it.displayName }
        // Time descending runs from 3 down to 1: A, b, c.
        assertEquals(listOf("A.png", "b.txt", "c.pdf"), names(FileCategory.All, FileSort.Time, SortDirection.Descending))
        assertEquals(listOf("A.png", "b.txt", "c.pdf"), names(FileCategory.All, FileSort.Name, SortDirection.Ascending))
        // An unknown size counts as none.
        assertEquals(listOf("b.txt", "c.pdf", "A.png"), names(FileCategory.All, FileSort.Size, SortDirection.Descending))
        // The Document filter leaves only c.pdf, whatever the sort.
        assertEquals(listOf("c.pdf"), names(FileCategory.Document, FileSort.Time, SortDirection.Ascending))
    }
}
