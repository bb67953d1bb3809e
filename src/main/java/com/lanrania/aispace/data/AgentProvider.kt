/*
 * Exposes the built-in agents, the category ids and their labels by passing the held Context to
 * BuiltInAssistants.
 */
package com.lanrania.aispace.data

import android.content.Context

class AgentProvider(private val context: Context) {

    /**
     * A getter with no backing field, so each read calls resolveAgents again rather than reusing
     * an earlier list.
     */
    val agents: List<Agent>
        get() = BuiltInAssistants.resolveAgents(context)

    val categories: List<String>
        get() = BuiltInAssistants.categoryIds()

    fun getCategoryLabel(categoryId: String): String {
        return BuiltInAssistants.resolveCategoryLabel(context, categoryId)
    }
}
