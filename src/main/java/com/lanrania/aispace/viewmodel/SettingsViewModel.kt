/*
 * Keeps one SettingsUiState snapshot in a StateFlow, built by reading every value from the
 * SettingsRepository and the Repository it exposes. Most setters do their write inside change,
 * which then rebuilds the whole snapshot from the stores, so the pages show what was stored rather
 * than what was passed in. These writes run on the caller's thread. clearAllData runs in
 * viewModelScope and reloads when it is done. clearKnowledgeBase also runs in viewModelScope but
 * never reloads. Several setters are aliases that only forward to another setter.
 */
package com.lanrania.aispace.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanrania.aispace.data.GlobalMemory
import com.lanrania.aispace.data.KnowledgeSettings
import com.lanrania.aispace.data.ProviderModel
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.data.repository.SettingsRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** What the settings pages show, read afresh from the store after every change. */
data class SettingsUiState(
    val themeMode: String,
    val fontSize: Int,
    val fontFamily: String,
    val fontScale: Float,
    val transparencyLevel: String,
    val language: String,
    val notificationsEnabled: Boolean,
    val documentProvider: String,
    val documentModel: String,
    val documentApiKey: String,
    val documentApiUrl: String,
    val documentAutoOcrEnabled: Boolean,
    val documentPreferEpub: Boolean,
    val documentRemoveBackground: Boolean,
    val documentRenderQuality: String,
    val knowledgeSettings: KnowledgeSettings,
    val embeddingModelRefs: List<String>,
    val webSearchEnabled: Boolean,
    val webSearchProvider: String,
    val webSearchBaseUrl: String,
    val webSearchApiKey: String,
    val webSearchRequestTimeout: Int,
    val webSearchResultSize: Int,
    val searchIncludeDate: Boolean,
    val searchCompression: String,
    val searchBlacklist: List<String>,
    val mcpToolsEnabled: Boolean,
    val mcpServers: List<String>,
    val memoryEnabled: Boolean,
    val memoryMode: String,
    val memoryRetentionDays: Int,
    val memories: List<GlobalMemory>,
    val debugMode: Boolean,
    val tokenAnimationFixedDurationEnabled: Boolean,
    val tokenAnimationFixedDurationMs: Int,
    val serviceProvider: String,
    val selectedModel: String,
    val providerModels: Map<String, List<ProviderModel>>
)

/** The settings pages' state and every change they make, written through to the store. */
class SettingsViewModel(private val settings: SettingsRepository) : ViewModel() {
    /**
     * Values come from two stores, this repository and the SettingsRepository itself, and load
     * reads each field from one of them.
     */
    private val repository: Repository = settings.repository
    /**
     * Must stay below repository: Kotlin runs initializers in declaration order, and load reads
     * repository, so moving this line up would make load see it uninitialised. Building the view
     * model therefore reads every setting at once on the constructing thread.
     */
    private val state = MutableStateFlow(load())
    val uiState: StateFlow<SettingsUiState> = state

    /**
     * The arguments are positional and must follow SettingsUiState's field order. Many neighbours
     * are Strings or Booleans, so swapping two of them still compiles and quietly shows one
     * setting in the other's place. The document keys must match the ones the document setters
     * write. providerModels makes one getProviderModels call per provider id.
     */
    private fun load() = SettingsUiState(
        settings.themeMode, settings.fontSize, settings.fontFamily, settings.fontScale, settings.transparencyLevel,
        settings.language, settings.notificationsEnabled,
        settings.documentText("provider"), settings.documentText("model"), settings.documentText("api_key"),
        settings.documentText("api_url"), settings.documentFlag("auto_ocr"), settings.documentFlag("prefer_epub"),
        settings.documentFlag("remove_background"), settings.documentText("render_quality"),
        repository.knowledgeSettings, repository.listEmbeddingModelRefs(),
        repository.webSearchEnabled, repository.webSearchProvider, repository.webSearchBaseUrl, repository.webSearchApiKey,
        repository.webSearchRequestTimeoutSec, repository.webSearchResultCount,
        settings.searchIncludeDate, settings.searchCompression, settings.searchBlacklist,
        repository.mcpToolsEnabled, repository.getMcpServerUrls(),
        repository.globalMemoryEnabled, settings.memoryMode, settings.memoryRetentionDays, repository.getGlobalMemories(),
        repository.debugMode, repository.tokenAnimationFixedDurationEnabled, repository.tokenAnimationFixedDurationMs,
        repository.getServiceProvider(), repository.getSelectedModelName(),
        repository.listProviderIds().associateWith { repository.getProviderModels(it) }
    )

    /** Runs one change, then shows the stored values again. */
    private fun change(block: () -> Unit) {
        // If the write throws, the reload below is skipped, the old snapshot stays, and the
        // exception reaches the caller.
        block()
        // The snapshot is rebuilt in full even when a single field changed.
        state.value = load()
    }

    /** Keeps the mode; dark is what the caller already shows for it. */
    fun setThemeMode(mode: String, @Suppress("UNUSED_PARAMETER") dark: Boolean) = change { settings.themeMode = mode }
    fun setFontSize(size: Int) = change { settings.fontSize = size }
    fun setFontFamily(family: String) = change { settings.fontFamily = family }
    fun setFontScale(scale: Float) = change { settings.fontScale = scale }
    fun setTransparencyLevel(level: String) = change { settings.transparencyLevel = level }
    fun setLanguage(language: String) = change { settings.language = language }
    fun setNotificationsEnabled(enabled: Boolean) = change { settings.notificationsEnabled = enabled }

    /** Clears every stored thing, then shows the values as they are afterwards; a failure comes back from await. */
    fun clearAllData() = viewModelScope.async {
        // If this throws, the reload is skipped and the Deferred holds the exception until it is
        // awaited.
        repository.clearAllData()
        // This is set from the coroutine once clearing has finished, so the pages show what the
        // stores hold afterwards.
        state.value = load()
    }

    fun clearKnowledgeBase() {
        // Fire and forget: the caller gets nothing back and uiState is not reloaded.
        viewModelScope.launch { repository.clearKnowledgeBases() }
    }

    // Providers and models
    fun setServiceProvider(provider: String) = change { repository.setServiceProvider(provider) }
    fun setApiKeyForProvider(provider: String, apiKey: String) = change { repository.setApiKeyForProvider(provider, apiKey) }
    fun addCustomServiceProvider(name: String, baseUrl: String, type: String) = change { repository.addCustomServiceProvider(name, baseUrl, type) }
    /**
     * Reads the store directly instead of the snapshot.
     */
    fun getCustomProviderType(provider: String): String = repository.getProviderType(provider)

    /** Adds a model to a provider, or replaces the one with the same code. */
    fun addCustomModelToProvider(provider: String, modelCode: String, modelName: String, abilities: List<String>) = change {
        // For example, with models [a, b], adding b again saves [a, b'], so a replaced model moves
        // to the end. The replacement is built from these three values alone, so the old model's
        // other fields, such as temperature or topP, are not carried over.
        repository.saveProviderModels(
            provider,
            repository.getProviderModels(provider).filterNot { it.code == modelCode } + ProviderModel(modelCode, modelName, abilities)
        )
    }

    fun setModelTemperature(provider: String, modelCode: String, temperature: Float) =
        updateModel(provider, modelCode) { it.copy(temperature = temperature) }

    fun setModelTopP(provider: String, modelCode: String, topP: Float) = updateModel(provider, modelCode) { it.copy(topP = topP) }

    /**
     * Keeps the order of the list and updates every entry with a matching code. An unknown code
     * changes nothing, but the list is still saved and reloaded.
     */
    private fun updateModel(provider: String, modelCode: String, update: (ProviderModel) -> ProviderModel) = change {
        // This is read, map and write again, so a write to the same provider between the read and
        // the save would be lost.
        repository.saveProviderModels(provider, repository.getProviderModels(provider).map { if (it.code == modelCode) update(it) else it })
    }

    // Document processing
    fun setDocumentProvider(value: String) = change { settings.setDocumentText("provider", value) }
    fun setDocumentModel(value: String) = change { settings.setDocumentText("model", value) }
    fun setDocumentApiKey(value: String) = change { settings.setDocumentText("api_key", value) }
    fun setDocumentApiUrl(value: String) = change { settings.setDocumentText("api_url", value) }
    fun setDocumentAutoOcrEnabled(value: Boolean) = change { settings.setDocumentFlag("auto_ocr", value) }
    fun setDocumentPreferEpub(value: Boolean) = change { settings.setDocumentFlag("prefer_epub", value) }
    fun setDocumentRemoveBackground(value: Boolean) = change { settings.setDocumentFlag("remove_background", value) }
    fun setDocumentRenderQuality(value: String) = change { settings.setDocumentText("render_quality", value) }

    // Knowledge bases
    fun updateKnowledgeSettings(update: (KnowledgeSettings) -> KnowledgeSettings) =
        change { repository.knowledgeSettings = update(repository.knowledgeSettings) }
    /**
     * Only the embedding reference changes; the other knowledge settings keep their stored values.
     */
    fun setKnowledgeEmbeddingProvider(modelRef: String) = updateKnowledgeSettings { it.copy(embeddingModelRef = modelRef) }
    /**
     * Only chunk size and overlap are copied from value, and its other fields are ignored.
     */
    fun setKnowledgeIndexingSettings(value: KnowledgeSettings) =
        updateKnowledgeSettings { it.copy(chunkSize = value.chunkSize, chunkOverlap = value.chunkOverlap) }
    /**
     * Only topK is taken from value.
     */
    fun setKnowledgeRetrievalSettings(value: KnowledgeSettings) = updateKnowledgeSettings { it.copy(topK = value.topK) }
    fun setKnowledgeAdvancedSettings(value: KnowledgeSettings) =
        updateKnowledgeSettings { it.copy(inheritAssistantDefaultsToConversation = value.inheritAssistantDefaultsToConversation) }

    // Web search
    fun setWebSearchEnabled(enabled: Boolean) = change { repository.webSearchEnabled = enabled }
    fun setWebSearchProvider(provider: String) = change { repository.webSearchProvider = provider }
    fun setWebSearchBaseUrl(url: String) = change { repository.webSearchBaseUrl = url }
    fun setWebSearchApiKey(key: String) = change { repository.webSearchApiKey = key }
    fun setWebSearchRequestTimeout(seconds: Int) = change { repository.webSearchRequestTimeoutSec = seconds }
    fun setWebSearchResultSize(count: Int) = change { repository.webSearchResultCount = count }
    fun setSearchEngine(engine: String) = setWebSearchProvider(engine)
    fun setSearchResultCount(count: Int) = setWebSearchResultSize(count)
    /**
     * These are two separate changes, so there are two writes and two reloads. Between them the
     * snapshot shows the new provider with the old key.
     */
    fun setSearchProviderApiKey(provider: String, apiKey: String) {
        setWebSearchProvider(provider)
        setWebSearchApiKey(apiKey)
    }
    fun setSearchIncludeDate(value: Boolean) = change { settings.searchIncludeDate = value }
    fun setSearchCompression(value: String) = change { settings.searchCompression = value }
    fun setSearchBlacklist(rules: List<String>) = change { settings.searchBlacklist = rules }

    // MCP
    fun setMcpToolsEnabled(enabled: Boolean) = change { repository.mcpToolsEnabled = enabled }
    /**
     * The URL is trimmed before it is stored.
     */
    fun addMcpServer(url: String) = change { repository.addMcpServer(url.trim()) }

    // Global memory
    fun setGlobalMemoryEnabled(enabled: Boolean) = change { repository.globalMemoryEnabled = enabled }
    fun setMemoryEnabled(enabled: Boolean) = setGlobalMemoryEnabled(enabled)
    fun setGlobalMemoryMode(mode: String) = change { settings.memoryMode = mode }
    fun setGlobalMemoryRetentionDays(days: Int) = change { settings.memoryRetentionDays = days }
    /**
     * The text is trimmed before it is stored.
     */
    fun addGlobalMemory(text: String) = change { repository.addGlobalMemory(text.trim()) }
    fun deleteGlobalMemory(id: String) = change { repository.deleteGlobalMemory(id) }
    fun clearGlobalMemory() = change { repository.clearGlobalMemories() }

    // Debug
    fun setDebugMode(enabled: Boolean) = change { repository.debugMode = enabled }
    fun setTokenAnimationFixedDurationEnabled(enabled: Boolean) = change { repository.tokenAnimationFixedDurationEnabled = enabled }
    fun setTokenAnimationFixedDurationMs(ms: Int) = change { repository.tokenAnimationFixedDurationMs = ms }

    class Factory(private val settings: SettingsRepository) : ViewModelProvider.Factory {
        /**
         * create ignores modelClass and always builds a SettingsViewModel; the cast is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SettingsViewModel(settings) as T
    }
}
