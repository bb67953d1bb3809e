/*
 * Sends chat requests through each provider type to a StandInServer and checks the full reply
 * text, the streamed ChatEvent sequence, how HTTP and connection failures turn into localized
 * error text, and how ThinkTagProcessor splits thinking blocks. Each test first points the current
 * provider at the server with useProvider. It then asks either whole(), which goes through
 * AppFacade.getAIResponse, or streamed(), which collects the events of the service built by
 * ModelApiFactory. The server is closed after every test.
 */
package com.lanrania.aispace.data

import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.R
import com.lanrania.aispace.data.model.ChatEvent
import com.lanrania.aispace.utils.ThinkTagProcessor
import com.lanrania.aispace.utils.ThinkTagProcessor.RenderSegment
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer
import com.lanrania.aispace.network.Message as ApiMessage

@RunWith(RobolectricTestRunner::class)
class ModelAccessTest {
    /**
     * A request that carries another key gets a 401, which httpFailuresBecomeTheirErrorText relies
     * on.
     */
    private val server = StandInServer(apiKey = "test-key")
    private val repository = AppFacade(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = server.close()

    /**
     * The model name picks the server's behaviour in these tests: "broken" fails with a 5xx,
     * "thinker" adds a think block, "overloaded-model" ends an Anthropic stream with an error
     * event.
     */
    private fun useProvider(type: String, model: String, key: String = "test-key") =
        repository.useStandIn(server, type, model, key)

    /**
     * Collects the whole flow, so the list holds every event up to and including Done or Error.
     */
    private fun streamed(text: String): List<ChatEvent> = runBlocking {
        // ModelRequestResolver reads the model currently selected in the repository, so it follows
        // the last useProvider call.
        ModelApiFactory(repository).getModelApiServiceFor("default")
            .streamAIResponse(listOf(ApiMessage("user", text)), ModelRequestResolver.resolve(repository).modelInfo)
            .toList()
    }

    /**
     * getAIResponse returns failures as text, which lets the error tests compare strings.
     */
    private fun whole(text: String): String = runBlocking {
        repository.getAIResponse(listOf(Message(text = text, isUser = true)), "default")
    }

    @Test
    fun everyProviderTypeRepliesWholeAndStreamed() {
        for (type in listOf(ProviderType.OPENAI, ProviderType.ANTHROPIC, ProviderType.GEMINI)) {
            useProvider(type, "chat-model")
            // Passing the type as the message names the failing provider in the assertion output.
            assertEquals(type, "You said: hello there friend", whole("hello there friend"))
            val events = streamed("hello there friend")
            assertEquals(type, ChatEvent.Done, events.last())
            // dropLast removes Done; the cast fails the test if any other event comes before it.
            val chunks = events.dropLast(1).map { (it as ChatEvent.Chunk).text }
            // More than one chunk shows the reply arrived in pieces rather than as one block.
            assertTrue(type, chunks.size > 1)
            assertEquals(type, "You said: hello there friend", chunks.joinToString(""))
        }
    }

    @Test
    fun httpFailuresBecomeTheirErrorText() {
        val context = repository.context
        useProvider(ProviderType.OPENAI, "chat-model", key = "wrong-key")
        assertTrue(whole("hi").startsWith(context.getString(R.string.error_prefix, context.getString(R.string.error_http_401))))
        // single() requires the error to be the only event, with no chunk or Done around it.
        val streamError = streamed("hi").single() as ChatEvent.Error
        assertTrue(streamError.message.contains(context.getString(R.string.error_http_401)))

        useProvider(ProviderType.GEMINI, "broken")
        val serverError = whole("hi")
        // The 5xx text is combined with the server's error body, so both parts appear in the
        // reply.
        assertTrue(serverError.contains(context.getString(R.string.error_http_5xx)))
        assertTrue(serverError.contains("upstream crashed"))

        // Nothing listens on port 9: the connection failure is reported, not thrown.
        repository.addCustomServiceProvider("nowhere", "http://127.0.0.1:9/v1", ProviderType.OPENAI)
        repository.setServiceProvider("nowhere")
        // The whole reply equals the prefixed connection-failed text, with nothing appended.
        assertEquals(
            context.getString(R.string.error_prefix, context.getString(R.string.error_connection_failed)),
            whole("hi")
        )
    }

    @Test
    fun anthropicErrorEventEndsTheStream() {
        useProvider(ProviderType.ANTHROPIC, "overloaded-model")
        val events = streamed("hello there")
        // One chunk arrives before the error event.
        assertEquals(ChatEvent.Chunk("You "), events.first())
        assertEquals(ChatEvent.Error(repository.context.getString(R.string.error_prefix, "Overloaded")), events.last())
        // Two events in all: the error is last and no Done follows it.
        assertEquals(2, events.size)
    }

    @Test
    fun thinkingRepliesSplitIntoSegments() {
        useProvider(ProviderType.OPENAI, "thinker")
        val reply = whole("hello there")
        assertEquals(
            listOf(RenderSegment.ThinkSegment(0, true, "The message has 2 words."), RenderSegment.TextSegment("You said: hello there")),
            ThinkTagProcessor.splitToSegments(reply)
        )
        // Removing the tags leaves only the answer, with the thinking text dropped as well.
        assertEquals("You said: hello there", ThinkTagProcessor.removeThinkTags(reply))
        // While streaming, a block without its closing tag is open and nothing follows it yet.
        val partial = "<think>a</think>Done.<think>still going"
        assertEquals(
            listOf(RenderSegment.ThinkSegment(0, true, "a"), RenderSegment.TextSegment("Done."), RenderSegment.ThinkSegment(1, false, "still going")),
            ThinkTagProcessor.splitToSegments(partial)
        )
        // A reply that is only an open think block has no text segment, so the result is empty.
        assertEquals("", ThinkTagProcessor.firstTextSegment("<think>only thinking"))
    }
}
