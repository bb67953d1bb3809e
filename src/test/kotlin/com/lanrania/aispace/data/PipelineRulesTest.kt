/*
 * Checks the flags CherryParameterBuilder builds from repository settings and an optional Agent:
 * when reasoning is on and at what effort, when knowledge search is on, and the three conditions
 * that must all hold for MCP. Each check builds a fresh builder, after changing one setting or one
 * agent field.
 */
package com.lanrania.aispace.data

import androidx.test.core.app.ApplicationProvider
import com.lanrania.aispace.data.pipeline.CherryParameterBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PipelineRulesTest {
    private val repository = AppFacade(ApplicationProvider.getApplicationContext())
    /**
     * Base agent with empty fields; tests copy it to change one field at a time.
     */
    private val agent = Agent("a", "A", "", "", "", 0, "")

    @Test
    fun reasoningFollowsTheModelNameOrAnEffort() {
        repository.setSelectedModelName("deepseek-r1")
        // With no agent, the model name "deepseek-r1" turns reasoning on, and no effort is set.
        assertEquals(true to null, CherryParameterBuilder(repository).build(null).let { it.enableReasoning to it.reasoningEffort })
        repository.setSelectedModelName("chat-model")
        // "chat-model" with the base agent leaves reasoning off.
        assertEquals(false, CherryParameterBuilder(repository).build(agent).enableReasoning)
        // An effort on the agent turns reasoning on even for "chat-model", and is passed on as
        // given.
        assertEquals(true to "high", CherryParameterBuilder(repository).build(agent.copy(reasoningEffort = "high")).let { it.enableReasoning to it.reasoningEffort })
    }

    @Test
    fun knowledgeIsOnUnlessTheAssistantTurnsItOff() {
        // With no agent, knowledge search is on.
        assertEquals(true, CherryParameterBuilder(repository).build(null).enableKnowledgeSearch)
        // An agent whose knowledgeRecognition is "off" turns it off.
        assertEquals(false, CherryParameterBuilder(repository).build(agent.copy(knowledgeRecognition = "off")).enableKnowledgeSearch)
    }

    @Test
    fun mcpNeedsTheChatSwitchTheSettingsSwitchAndAServer() {
        // Builds anew on every call, so each assertion sees the settings as changed just before
        // it.
        fun mcp() = CherryParameterBuilder(repository).build(agent).enableMcp
        repository.setRuntimeMcpConfig(RuntimeMcpConfig(enabled = true))
        repository.mcpToolsEnabled = true
        // Both switches are on, but with no MCP server configured the flag stays false.
        assertEquals(false, mcp())
        repository.addMcpServer("http://127.0.0.1:9/mcp")
        // Adding one server is enough; the address is not contacted by build.
        assertEquals(true, mcp())
        repository.mcpToolsEnabled = false
        // Turning off the chat switch alone turns MCP off.
        assertEquals(false, mcp())
        repository.mcpToolsEnabled = true
        repository.setRuntimeMcpConfig(RuntimeMcpConfig(enabled = false))
        // Turning off the runtime config alone turns MCP off too.
        assertEquals(false, mcp())
    }
}
