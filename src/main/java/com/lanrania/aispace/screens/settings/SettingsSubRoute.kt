package com.lanrania.aispace.screens.settings

/** The settings pages that open above the settings home list. */
sealed interface SettingsSubRoute {
    data object Common : SettingsSubRoute
    data object ToolSettings : SettingsSubRoute
    data object Advanced : SettingsSubRoute
    data object ModelManagement : SettingsSubRoute
    data class VendorModels(val provider: String) : SettingsSubRoute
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
}
