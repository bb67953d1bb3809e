/*
 * Collects streamed chat events for one translation. Text chunks are appended to the StringBuilder
 * shared with runTranslation, and after every chunk a trimmed copy without think tags is published
 * to translatedText. Errors are shown as a short toast, and every other event kind is ignored.
 */
package com.lanrania.aispace.screens.translate

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lanrania.aispace.data.model.ChatEvent
import com.lanrania.aispace.utils.ThinkTagProcessor

import kotlinx.coroutines.flow.FlowCollector

internal class TranslationStreamCollector(
    private val resultBuilder: StringBuilder,
    private val context: Context,
    private val translatedText: MutableState<String>
) : FlowCollector<ChatEvent> {
    override suspend fun emit(value: ChatEvent) {
        when (value) {
            is ChatEvent.Chunk -> {
                resultBuilder.append(value.text)
                // Cleans the whole accumulated text rather than only the new chunk, so tags split
                // across chunks are handled together; the work grows with the length of the reply.
                val cleaned = ThinkTagProcessor.removeThinkTags(resultBuilder.toString())
                translatedText.value = cleaned.trim()
            }

            is ChatEvent.SourcesResolved -> Unit
            is ChatEvent.Error -> Toast.makeText(context, value.message, Toast.LENGTH_SHORT).show()
            is ChatEvent.ToolStart -> Unit
            is ChatEvent.ToolResult -> Unit
            is ChatEvent.ToolError -> Unit
            ChatEvent.Done -> Unit
        }
    }
}
