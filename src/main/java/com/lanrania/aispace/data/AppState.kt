package com.lanrania.aispace.data

/**
 * The shell's state: the drawer's conversation list and the current selection of each route.
 */
data class AppState(
    val conversations: List<Conversation> = emptyList(),
    val currentConversationId: String? = null,
    val currentAssistantId: String? = null,
    val currentImageGenerationConversationId: String? = null,
    val currentTranslationConversationId: String? = null
)
