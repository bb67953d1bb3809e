/*
 * Checks catalogue rules for assistants: the order of the category ids, how a category id becomes
 * a label, that built-in assistants fall in catalogue categories, and that starting a conversation
 * from an unknown assistant id uses the default assistant's name and prompt.
 */
package com.lanrania.aispace.screens.assistant

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.R
import com.lanrania.aispace.data.AppFacade
import com.lanrania.aispace.data.AppState
import com.lanrania.aispace.data.BuiltInAssistants
import com.lanrania.aispace.screens.chat.newConversationFromAssistant
import com.lanrania.aispace.viewmodel.ChatViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssistantRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = AppFacade(context)

    @Test
    fun categoriesRunFromAllThroughTheCatalogueToTheUsersOwn() {
        // "all" comes first and "user" last, with the catalogue's categories between them.
        assertEquals(listOf("all", "writing", "coding", "efficiency", "learning", "life", "fun", "user"), BuiltInAssistants.categoryIds())
        assertEquals(context.getString(R.string.assistant_category_coding), repository.getAssistantCategoryLabel("coding"))
        // An id with no label comes back unchanged.
        assertEquals("unknown", repository.getAssistantCategoryLabel("unknown"))
        // Every built-in assistant lies in a catalogue category.
        assertEquals(emptyList<String>(), repository.listAssistants().drop(1).map { it.category }.filterNot { it in BuiltInAssistants.categoryIds() })
    }

    @Test
    fun anUnknownAssistantStartsConversationsAsTheDefaultOne() = runBlocking {
        // The function hands back new state through its callback, so a var is updated instead of a
        // Compose state.
        var state = AppState()
        // "gone" matches no assistant.
        newConversationFromAssistant("gone", context, repository, state, { state = it }, ChatViewModel(repository))
        // single() also requires that exactly one conversation was created.
        val conversation = state.conversations.single()
        assertEquals(
            context.getString(R.string.default_assistant_name) to context.getString(R.string.default_assistant_prompt),
            conversation.assistantName to conversation.systemPrompt
        )
    }
}
