/*
 * Lists the settings pages that can open above the settings home list and gives each one its
 * title. The objects stand for fixed pages, while the two data classes carry the provider a page
 * belongs to. resolveTitle maps every case to a string resource or, for a provider's models, to a
 * provider name.
 */
package com.lanrania.aispace.screens.settings

import android.content.Context
import com.lanrania.aispace.R
import com.lanrania.aispace.data.builtInProviders

/** The settings pages that open above the settings home list. */
sealed interface SettingsSubRoute {
    data object Common : SettingsSubRoute
    data object ToolSettings : SettingsSubRoute
    data object Advanced : SettingsSubRoute
    data object ModelManagement : SettingsSubRoute
    /**
     * provider is compared with the ids in builtInProviders. When none matches, resolveTitle shows
     * the raw string, so an id such as "my-provider" that isn't built in becomes the title itself.
     */
    data class VendorModels(val provider: String) : SettingsSubRoute
    /**
     * Its title is one fixed resource, and provider plays no part in it.
     */
    data class NewModelForm(val provider: String) : SettingsSubRoute
    data object NewProviderForm : SettingsSubRoute
    data object ModelDownload : SettingsSubRoute
    data object Translation : SettingsSubRoute
    data object DocumentProcessing : SettingsSubRoute
    data object KnowledgeBase : SettingsSubRoute
    data object KnowledgeBaseBasic : SettingsSubRoute
    data object KnowledgeBaseIndexing : SettingsSubRoute
    data object KnowledgeBaseRetrieval : SettingsSubRoute
    data object KnowledgeBaseAdvanced : SettingsSubRoute
    data object KnowledgeBaseTaskCenter : SettingsSubRoute
    data object WebSearch : SettingsSubRoute
    data object McpTools : SettingsSubRoute
    data object GlobalMemory : SettingsSubRoute
    data object AssistantSettings : SettingsSubRoute
    data object Debug : SettingsSubRoute
    data object About : SettingsSubRoute

    /** The page's title: its provider's name for a provider's models, else the page's own title. */
    fun resolveTitle(context: Context): String = when (this) {
        is VendorModels -> builtInProviders.firstOrNull { it.id == provider }?.let { context.getString(it.nameRes) } ?: provider
        is NewModelForm -> context.getString(R.string.settings_new_model_title)
        else -> context.getString(
            when (this) {
                // This inner when checks the same receiver again. VendorModels and NewModelForm
                // never reach it, but the match still lacks them, so Kotlin requires the else
                // branch at its end.
                Common -> R.string.settings_common_title
                ToolSettings -> R.string.settings_tools_title
                Advanced -> R.string.settings_more_title
                ModelManagement -> R.string.settings_model_management_title
                NewProviderForm -> R.string.settings_new_provider_title
                ModelDownload -> R.string.settings_model_download_title
                Translation -> R.string.settings_translation_title
                DocumentProcessing -> R.string.settings_document_processing_title
                KnowledgeBase -> R.string.settings_knowledge_base_title
                KnowledgeBaseBasic -> R.string.settings_basic_title
                KnowledgeBaseIndexing -> R.string.settings_knowledge_indexing_title
                KnowledgeBaseRetrieval -> R.string.settings_knowledge_retrieval_title
                KnowledgeBaseAdvanced -> R.string.settings_knowledge_advanced_title
                KnowledgeBaseTaskCenter -> R.string.settings_knowledge_task_center
                WebSearch -> R.string.settings_web_search_title
                McpTools -> R.string.settings_mcp_title
                GlobalMemory -> R.string.settings_global_memory_title
                AssistantSettings -> R.string.assistant_settings
                // The else that follows gives About its title and also catches any page without a
                // branch of its own. A new object added above therefore shows the About title
                // until it gets one here.
                Debug -> R.string.settings_debug_title
                else -> R.string.settings_about_title
            }
        )
    }
}
