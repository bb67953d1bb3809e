package com.lanrania.aispace.screens.assistant

import com.lanrania.aispace.R

/** The pages of an assistant's settings, each with its title string. */
enum class AssistantSettingsSection(val titleRes: Int) {
    Prompt(R.string.assistant_prompt_settings),
    Model(R.string.assistant_model_settings),
    Knowledge(R.string.assistant_knowledge_settings),
    Mcp(R.string.assistant_mcp_settings),
    Memory(R.string.assistant_global_memory),
    CommonPhrases(R.string.assistant_common_phrases)
}
