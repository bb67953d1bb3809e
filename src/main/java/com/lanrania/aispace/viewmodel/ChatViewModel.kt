package com.lanrania.aispace.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanrania.aispace.R
import com.lanrania.aispace.data.AttachmentPromptBuilder
import com.lanrania.aispace.data.FileAttachment
import com.lanrania.aispace.data.Message
import com.lanrania.aispace.data.ModelApiFactory
import com.lanrania.aispace.data.ModelRequestResolver
import com.lanrania.aispace.data.NetworkMessageBuilder
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.data.ThinkMeta
import com.lanrania.aispace.data.WebCitation
import com.lanrania.aispace.data.pipeline.CherryParameterBuilder
import com.lanrania.aispace.data.pipeline.CherryPipeline
import com.lanrania.aispace.data.pipeline.CherryRequestContext
import com.lanrania.aispace.utils.ThinkTagProcessor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** A one-off message for the chat screen to show. */
sealed class ChatViewEvent {
    data class Toast(val message: String) : ChatViewEvent()
}

/** One conversation's messages, and the reply being streamed into it, if any. */
data class ChatState(
    val messages: List<Message> = emptyList(),
    val streamingMessageId: String? = null
)

class ChatSession {
    var chatState by mutableStateOf(ChatState())
}

/**
 * The chat's state, one session per conversation, so a reply keeps streaming into its own
 * conversation while another one is shown.
 */
class ChatViewModel(val chatRepository: Repository) : ViewModel() {
    // A snapshot map, so a composition sees only the sessions that existed when it started.
    private val sessions = mutableStateMapOf<String, ChatSession>()
    private val debugSnapshots = mutableMapOf<String, String>()
    private val _events = MutableSharedFlow<ChatViewEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<ChatViewEvent> = _events

    /** The conversation on screen. */
    var currentConversationId: String? by mutableStateOf(null)
    var inputText by mutableStateOf("")

    /** The images and files chosen for the next message. */
    var selectedImageUris by mutableStateOf(emptyList<String>())
    var selectedFileAttachments by mutableStateOf(emptyList<FileAttachment>())

    fun sessionFor(conversationId: String): ChatSession = sessions.getOrPut(conversationId) { ChatSession() }

    /** The conversation's session, if it has one; composition reads it this way, creating nothing. */
    fun sessionOrNull(conversationId: String): ChatSession? = sessions[conversationId]

    fun isStreaming(conversationId: String): Boolean = sessions[conversationId]?.chatState?.streamingMessageId != null

    /** Shows a conversation, loading its stored messages unless a reply is streaming into it. */
    suspend fun openConversation(conversationId: String, assistantId: String) {
        currentConversationId = conversationId
        if (!isStreaming(conversationId)) {
            setMessages(chatRepository.getMessagesAsync(conversationId, assistantId))
        }
    }

    /** Replaces the messages of the conversation on screen. */
    fun setMessages(messages: List<Message>) {
        val id = currentConversationId ?: return
        sessionFor(id).chatState = sessionFor(id).chatState.copy(messages = messages)
    }

    fun resetInput() {
        inputText = ""
        selectedImageUris = emptyList()
        selectedFileAttachments = emptyList()
    }

    fun mutateAssistantMessage(conversationId: String, aiMessageId: String, transform: (Message) -> Message) {
        val session = sessionFor(conversationId)
        session.chatState = session.chatState.copy(
            messages = session.chatState.messages.map { if (it.id == aiMessageId) transform(it) else it }
        )
    }

    /** Appends streamed text; think blocks get their timing as they open and close. */
    fun applyChunk(conversationId: String, aiMessageId: String, delta: String) {
        mutateAssistantMessage(conversationId, aiMessageId) { message ->
            val text = message.text + delta
            message.copy(text = text, thinkMeta = reconcileThinkMeta(message.thinkMeta, text, message.timestamp.time))
        }
    }

    fun finishStream(conversationId: String) {
        val session = sessionFor(conversationId)
        session.chatState = session.chatState.copy(streamingMessageId = null)
    }

    suspend fun persistMessages(conversationId: String, assistantId: String, messages: List<Message>) =
        chatRepository.saveMessages(conversationId, assistantId, messages)

    suspend fun updateLastMessage(conversationId: String, assistantId: String, text: String) =
        chatRepository.updateLastMessage(conversationId, text)

    internal fun takeDebugSnapshot(debugScopeId: String): String? = debugSnapshots.remove(debugScopeId)

    /**
     * Sends the user's message: it and an empty reply are shown at once and saved, then the reply
     * streams in from the current model.
     */
    fun sendMessage(
        conversationId: String,
        assistantId: String,
        systemPrompt: String,
        text: String,
        imageUris: List<String>,
        attachments: List<FileAttachment>,
        onConversationListRefresh: suspend (String) -> Unit
    ) {
        val context = chatRepository.context
        val userMessage = Message(text = text, isUser = true, imageUris = imageUris, attachments = attachments)
        val aiMessage = Message(isUser = false)
        val session = sessionFor(conversationId)
        val updatedMessages = session.chatState.messages + userMessage + aiMessage
        session.chatState = ChatState(messages = updatedMessages, streamingMessageId = aiMessage.id)
        resetInput()
        viewModelScope.launch {
            try {
                ChatViewModelInitialPersistence(
                    this@ChatViewModel, conversationId, assistantId, updatedMessages, text, imageUris, attachments,
                    context.getString(R.string.chat_sent_images_and_files),
                    context.getString(R.string.chat_sent_images),
                    context.getString(R.string.chat_sent_files),
                    onConversationListRefresh
                )()
                val request = ModelRequestResolver.resolve(chatRepository, assistantId)
                val debugScopeId = aiMessage.id
                val collector = StreamEventCollector(
                    firstChunkLogged = Ref.BooleanRef(),
                    requestStartedAtMs = System.currentTimeMillis(),
                    viewModel = this@ChatViewModel,
                    conversationId = conversationId,
                    aiMessageId = aiMessage.id,
                    citationsForThisTurn = Ref.ObjectRef<List<WebCitation>>().apply { element = emptyList() },
                    formatStreamError = { it },
                    assistantId = assistantId,
                    onConversationListRefresh = onConversationListRefresh,
                    debugScopeId = debugScopeId,
                    userMessage = userMessage
                )
                // Knowledge, web search, MCP tools, memory and reasoning add to the system prompt;
                // sources and tool calls go into the reply as they happen.
                val assistant = chatRepository.getAssistantById(assistantId)
                val pipeline = CherryPipeline()
                val pipelineContext = CherryRequestContext(
                    chatRepository, conversationId, assistant, CherryParameterBuilder(chatRepository).build(assistant),
                    text, systemPrompt
                ) { collector.emit(it) }
                pipeline.prepare(pipelineContext)
                val history = AttachmentPromptBuilder.enrichMessages(updatedMessages.dropLast(1), context)
                val apiMessages = NetworkMessageBuilder.build(context, history, pipelineContext.systemPrompt, request.isImageGenerationService)
                if (chatRepository.debugMode) {
                    debugSnapshots[debugScopeId] = apiMessages.joinToString("\n") { "${it.role}: ${it.content}" }
                }
                ModelApiFactory(chatRepository).getModelApiServiceFor(assistantId)
                    .streamAIResponse(apiMessages, request.modelInfo, pipelineContext.builtInWebSearch)
                    .collect(collector)
                pipeline.finish(pipelineContext)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // A failure before the stream could answer ends the reply here, with a toast.
                finishStream(conversationId)
                _events.tryEmit(ChatViewEvent.Toast(context.getString(R.string.chat_reply_failed, e.message.orEmpty())))
            }
        }
    }

    class Factory(private val repository: Repository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ChatViewModel(repository) as T
    }
}

/**
 * Think-block timing for the reply's text: a block gets its start when it first appears (the
 * first at the reply's start) and its end and whole seconds when its closing tag arrives.
 */
fun reconcileThinkMeta(currentMeta: List<ThinkMeta>, text: String, startedAtMillis: Long): List<ThinkMeta> {
    val now = System.currentTimeMillis()
    val byIndex = currentMeta.associateBy { it.index }
    return ThinkTagProcessor.splitToSegments(text)
        .filterIsInstance<ThinkTagProcessor.RenderSegment.ThinkSegment>()
        .map { segment ->
            val meta = byIndex[segment.index]
                ?: ThinkMeta(segment.index, startAtMs = if (segment.index == 0) startedAtMillis else now)
            if (segment.isClosed && meta.endAtMs == null) {
                val start = meta.startAtMs ?: now
                meta.copy(endAtMs = now, durationSec = ((now - start) / 1000L).toInt().coerceAtLeast(0))
            } else {
                meta
            }
        }
}

/** The drawer preview of a sent message: its text, or a label for what it carried instead. */
fun userPreviewText(
    text: String,
    imageUris: List<String>,
    attachments: List<FileAttachment>,
    sentImagesAndFilesLabel: String,
    sentImagesLabel: String,
    sentFilesLabel: String
): String = when {
    text.isNotBlank() -> text
    imageUris.isNotEmpty() && attachments.isNotEmpty() -> sentImagesAndFilesLabel
    imageUris.isNotEmpty() -> sentImagesLabel
    attachments.isNotEmpty() -> sentFilesLabel
    else -> ""
}

/** In debug mode, puts the request as sent on the user message and saves it. */
suspend fun appendRequestDebugSnapshotIfAny(
    viewModel: ChatViewModel,
    debugScopeId: String,
    conversationId: String,
    assistantId: String,
    userMessage: Message
) {
    val snapshot = viewModel.takeDebugSnapshot(debugScopeId) ?: return
    viewModel.mutateAssistantMessage(conversationId, userMessage.id) { it.copy(debugPromptText = snapshot) }
    ChatViewModelDebugPersistence(viewModel, conversationId, assistantId, viewModel.sessionFor(conversationId).chatState.messages)()
}
