/*
 * Holds the string keys for the top-level destinations as compile-time constants, so every caller
 * passes and compares identical values.
 */
package com.lanrania.aispace

internal object MainRoute {
    const val Chat = "chat"
    const val Translation = "translation"
    const val ImageGeneration = "image_generation"
    const val Files = "files"
    const val Search = "search"
    const val KnowledgeBase = "knowledge_base"
    const val AssistantList = "assistant_list"
    const val RemoteTerminal = "remote_terminal"
    const val Settings = "settings"
}
