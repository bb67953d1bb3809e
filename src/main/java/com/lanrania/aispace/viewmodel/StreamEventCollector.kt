/*
 * Routes the events of one streamed assistant reply into the chat state of a single conversation.
 * Sources are held in a shared reference until the reply ends. Text chunks are appended as they
 * arrive, and tool events keep one record per tool id on the assistant message. An Error or Done
 * event closes the stream and saves the messages. Done also cleans the text, updates the list
 * preview, then attaches any images and saves a second time.
 */
package com.lanrania.aispace.viewmodel

import android.util.Log
import com.lanrania.aispace.data.Message
import com.lanrania.aispace.data.ToolExecutionRecord
import com.lanrania.aispace.data.WebCitation
import com.lanrania.aispace.data.model.ChatEvent
import com.lanrania.aispace.utils.PreviewTextUtils
import com.lanrania.aispace.utils.ThinkTagProcessor
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * The two Ref parameters are mutable boxes that the caller also holds. firstChunkLogged makes the
 * timing log fire once per request, and citationsForThisTurn carries the sources list forward to
 * the Done handling.
 */
class StreamEventCollector(
    private val firstChunkLogged: Ref.BooleanRef,
    private val requestStartedAtMs: Long,
    private val viewModel: ChatViewModel,
    private val conversationId: String,
    private val aiMessageId: String,
    private val citationsForThisTurn: Ref.ObjectRef<List<WebCitation>>,
    private val formatStreamError: (String) -> String,
    private val assistantId: String,
    private val onConversationListRefresh: suspend (String) -> Unit,
    private val debugScopeId: String,
    private val userMessage: Message
) : FlowCollector<ChatEvent> {

    override suspend fun emit(event: ChatEvent) {
        when (event) {
            is ChatEvent.SourcesResolved -> {
                // A later SourcesResolved event replaces the earlier list instead of merging with
                // it. Only the Done branch reads the value.
                citationsForThisTurn.element = event.citations
            }
            is ChatEvent.Chunk -> {
                // Setting the flag before logging means only the first chunk of the request is
                // timed, even though every chunk passes through here.
                if (!firstChunkLogged.element) {
                    firstChunkLogged.element = true
                    // For example, a request started at 1000 with its first chunk at 1450 logs
                    // 450ms.
                    val elapsedMs = System.currentTimeMillis() - requestStartedAtMs
                    // The isLoggable check skips building the log string when debug logging is off
                    // for this tag.
                    if (Log.isLoggable("ChatViewModel", Log.DEBUG)) {
                        Log.d("ChatViewModel", "stream[$conversationId] first chunk after ${elapsedMs}ms")
                    }
                }
                viewModel.applyChunk(
                    conversationId = conversationId,
                    aiMessageId = aiMessageId,
                    delta = event.text
                )
            }
            is ChatEvent.ToolStart -> {
                val startedAt = java.util.Date()
                // Filtering by id and then appending means a repeated ToolStart replaces the old
                // record instead of duplicating it. The record also moves to the end of the list.
                viewModel.mutateAssistantMessage(conversationId, aiMessageId) { message ->
                    message.copy(
                        toolEvents = message.toolEvents
                            .filterNot { it.id == event.id }
                            .plus(
                                ToolExecutionRecord(
                                    id = event.id,
                                    toolName = event.name,
                                    source = event.source,
                                    status = "running",
                                    inputPreview = event.inputPreview,
                                    outputPreview = "",
                                    timestamp = startedAt
                                )
                            )
                    )
                }
            }
            is ChatEvent.ToolResult -> {
                val completedAt = java.util.Date()
                viewModel.mutateAssistantMessage(conversationId, aiMessageId) { message ->
                    val existing = message.toolEvents.firstOrNull { it.id == event.id }
                    // The earlier record is read before it is removed, so the input preview from
                    // ToolStart survives. If no ToolStart was seen for this id, the input preview
                    // is empty.
                    message.copy(
                        toolEvents = message.toolEvents
                            .filterNot { it.id == event.id }
                            .plus(
                                ToolExecutionRecord(
                                    id = event.id,
                                    toolName = event.name,
                                    source = event.source,
                                    status = "success",
                                    inputPreview = existing?.inputPreview.orEmpty(),
                                    outputPreview = event.outputPreview,
                                    timestamp = completedAt
                                )
                            )
                    )
                }
            }
            is ChatEvent.ToolError -> {
                val failedAt = java.util.Date()
                viewModel.mutateAssistantMessage(conversationId, aiMessageId) { message ->
                    val existing = message.toolEvents.firstOrNull { it.id == event.id }
                    // This branch works like the ToolResult one, but the status is "error" and the
                    // error text goes into the output preview slot.
                    message.copy(
                        toolEvents = message.toolEvents
                            .filterNot { it.id == event.id }
                            .plus(
                                ToolExecutionRecord(
                                    id = event.id,
                                    toolName = event.name,
                                    source = event.source,
                                    status = "error",
                                    inputPreview = existing?.inputPreview.orEmpty(),
                                    outputPreview = event.error,
                                    timestamp = failedAt
                                )
                            )
                    )
                }
            }
            is ChatEvent.Error -> {
                // The formatted error replaces the whole message text, so any partially streamed
                // text is discarded.
                val errorText = formatStreamError(event.message)
                viewModel.mutateAssistantMessage(conversationId, aiMessageId) { message ->
                    message.copy(text = errorText)
                }
                appendRequestDebugSnapshotIfAny(
                    viewModel = viewModel,
                    debugScopeId = debugScopeId,
                    conversationId = conversationId,
                    assistantId = assistantId,
                    userMessage = userMessage
                )
                // The stream is finished before the session is read again, so the saved list
                // includes the error text written just above.
                viewModel.finishStream(conversationId)
                val messagesAfterError = viewModel.sessionFor(conversationId).chatState.messages
                viewModel.persistMessages(conversationId, assistantId, messagesAfterError)
            }
            is ChatEvent.Done -> {
                val messages = viewModel.sessionFor(conversationId).chatState.messages
                // If the assistant message is missing, rawText becomes empty, and the rest of the
                // branch works on an empty reply.
                val aiMessage = messages.find { it.id == aiMessageId }
                val rawText = aiMessage?.text.orEmpty()
                // Inline image URLs are removed from the shown text; the images are resolved after persisting.
                val hasImages = viewModel.chatRepository.extractImageUrlsFromResponse(rawText).isNotEmpty()
                val cleanedText = if (hasImages) {
                    // Only the second element of the pair, the text with image URLs removed, is
                    // used here. The URLs are parsed again later from rawText.
                    viewModel.chatRepository.extractAndCleanImageUrls(rawText).second
                } else {
                    rawText
                }

                // The assistant message is rewritten in one step with the cleaned text, the think
                // flag, think metadata reconciled from the message timestamp as the start time,
                // and the citations collected for this turn.
                viewModel.mutateAssistantMessage(conversationId, aiMessageId) { message ->
                    message.copy(
                        text = cleanedText,
                        showThink = if (ThinkTagProcessor.containsThinkTag(cleanedText)) {
                            // When the cleaned text has a think tag, the thinking block starts
                            // collapsed. Otherwise the current showThink value is kept.
                            false
                        } else {
                            message.showThink
                        },
                        thinkMeta = reconcileThinkMeta(
                            currentMeta = message.thinkMeta,
                            text = cleanedText,
                            startedAtMillis = message.timestamp.time
                        ),
                        citations = citationsForThisTurn.element
                    )
                }

                appendRequestDebugSnapshotIfAny(
                    viewModel = viewModel,
                    debugScopeId = debugScopeId,
                    conversationId = conversationId,
                    assistantId = assistantId,
                    userMessage = userMessage
                )
                viewModel.finishStream(conversationId)
                val currentMessages = viewModel.sessionFor(conversationId).chatState.messages
                // This first save happens before any image work, so the text and citations are
                // stored even if image processing returns nothing.
                viewModel.persistMessages(conversationId, assistantId, currentMessages)

                // The list preview uses only the first text segment from ThinkTagProcessor, with
                // markdown stripped.
                viewModel.updateLastMessage(
                    conversationId,
                    assistantId,
                    PreviewTextUtils.stripMarkdown(ThinkTagProcessor.firstTextSegment(cleanedText))
                )
                onConversationListRefresh(assistantId)

                // When the reply had no image URLs, the branch ends here and only one save is
                // made.
                if (!hasImages) return
                // Image processing reads rawText, because cleanedText no longer contains the URLs.
                val imageResult = viewModel.chatRepository.processAIImageResponse(rawText)
                // An empty image list leaves the message as it is, with no second save.
                if (imageResult.first.isEmpty()) return

                viewModel.mutateAssistantMessage(conversationId, aiMessageId) { message ->
                    message.copy(images = imageResult.first)
                }
                // The session is read again after adding the images, so the second save includes
                // them.
                val messagesAfterImage = viewModel.sessionFor(conversationId).chatState.messages
                viewModel.persistMessages(conversationId, assistantId, messagesAfterImage)
            }
        }
    }
}
