/*
 * Renders the settings area in two parts: a top-level list, and a sub-page chosen by a
 * SettingsSubRoute under a top bar whose title comes from that route. The sub-page composable gets
 * a SettingsViewModel built over a SettingsRepository that wraps the shared Repository. It
 * collects the view model's uiState and passes that state and callbacks into the selected page.
 * Page callbacks either forward edits to the view model or ask the caller to move through
 * onNavigate and onBack, so the back stack itself is held by the caller. A few pages receive the
 * Repository directly instead of the view model state.
 */
package com.lanrania.aispace.screens.settings

import android.widget.Toast
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrania.aispace.R
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.data.repository.SettingsRepository
import com.lanrania.aispace.screens.assistant.AssistantSettingsScreen
import com.lanrania.aispace.viewmodel.SettingsViewModel

/**
 * Shows one settings sub-page picked by route. The theme callback writes darkModeState itself, so
 * the app theme switches in this composition as well as being stored through the view model.
 */
@Composable
fun SettingsSubScreen(
    repository: Repository,
    darkModeState: MutableState<Boolean>,
    route: SettingsSubRoute,
    onBack: () -> Unit,
    onNavigate: (SettingsSubRoute) -> Unit,
    onSwitchAssistant: (String) -> Unit
) {
    // viewModel() returns the instance already held by the current ViewModelStoreOwner, and uses
    // the factory only when it must create one. The SettingsRepository built here on each
    // recomposition is therefore used only the first time.
    val vm: SettingsViewModel =
        viewModel(factory = SettingsViewModel.Factory(SettingsRepository(repository)))
    // Each emission of uiState recomposes this function, so every state-driven page below always
    // gets the latest snapshot.
    val uiState by vm.uiState.collectAsState()
    val ctx = LocalContext.current
    // Read during composition and captured by the theme callback, so a mode change uses the system
    // setting in effect at the last recomposition.
    val isSystemDark = isSystemInDarkTheme()
    // Scope bound to this composition and handed to the debug page, so coroutines started there
    // are cancelled when the sub-screen leaves composition.
    val scope = rememberCoroutineScope()

    // The content padding from Scaffold goes to each page through Modifier.padding, which keeps
    // page content out from under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(route.resolveTitle(ctx)) },
                navigationIcon = { IconButton(onClick = onBack, content = settingScreenBackIcon) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.surface
    ) { padding ->
        when (route) {
            // Computes the dark flag once, then hands both the raw mode and the computed flag to
            // the view model, so the stored mode and the live theme stay consistent.
            SettingsSubRoute.Common -> CommonSettingsScreen(
                modifier = Modifier.padding(padding),
                state = uiState,
                onClearAllData = { vm.clearAllData() },
                onClearKnowledgeBase = { vm.clearKnowledgeBase() },
                onSetThemeMode = { mode ->
                    // Any mode other than "dark" or "light" follows the system theme
                    val dark = SettingsRepository.isDark(mode, isSystemDark)
                    darkModeState.value = dark
                    vm.setThemeMode(mode, dark)
                },
                onSetFontSize = { vm.setFontSize(it) },
                onSetFontFamily = { vm.setFontFamily(it) }
            )

            SettingsSubRoute.ToolSettings -> ToolSettingsHomeScreen(
                modifier = Modifier.padding(padding), onNavigate = onNavigate
            )

            SettingsSubRoute.Advanced -> AdvancedSettingsHomeScreen(
                modifier = Modifier.padding(padding), onNavigate = onNavigate
            )

            // The chosen vendor is saved as the service provider before navigating, so the vendor
            // model page opens with that provider already selected.
            SettingsSubRoute.ModelManagement -> ModelHubScreen(
                modifier = Modifier.padding(padding),
                repository = repository,
                onVendorSelect = { provider ->
                    vm.setServiceProvider(provider)
                    onNavigate(SettingsSubRoute.VendorModels(provider))
                },
                onCustomApi = { onNavigate(SettingsSubRoute.NewProviderForm) },
                onDownloadModel = { onNavigate(SettingsSubRoute.ModelDownload) }
            )

            is SettingsSubRoute.VendorModels -> VendorModelsScreen(
                modifier = Modifier.padding(padding),
                repository = repository,
                provider = route.provider,
                onAddModel = { onNavigate(SettingsSubRoute.NewModelForm(route.provider)) },
            )

            is SettingsSubRoute.NewModelForm -> NewModelFormScreen(
                modifier = Modifier.padding(padding),
                provider = route.provider,
                repository = repository,
                onSave = { modelName, apiKey, baseUrl, temperature, topP, abilities ->
                    if (modelName.isNotBlank()) {
                        // Runs only for a non-blank model name. Otherwise nothing is saved and the
                        // form stays open. modelName is passed for both of the two name arguments.
                        vm.addCustomModelToProvider(route.provider, modelName, modelName, abilities)
                        // A blank API key or base URL skips its call, so leaving a field empty
                        // writes nothing for it.
                        if (apiKey.isNotBlank()) vm.setApiKeyForProvider(route.provider, apiKey)
                        // Registers the provider again with the new base URL and keeps whatever
                        // provider type the view model already reports for it.
                        if (baseUrl.isNotBlank()) vm.addCustomServiceProvider(route.provider, baseUrl, vm.getCustomProviderType(route.provider))
                        // Temperature and topP are written on every accepted save, with no check
                        // of their values here.
                        vm.setModelTemperature(route.provider, modelName, temperature)
                        vm.setModelTopP(route.provider, modelName, topP)
                        // Leaves the form only after every write above has been issued.
                        onBack()
                    }
                },
            )

            SettingsSubRoute.NewProviderForm -> {
                NewProviderFormScreen(
                    modifier = Modifier.padding(padding),
                    onSave = { name, baseUrl, providerType ->
                        if (name.isNotBlank() && baseUrl.isNotBlank()) {
                            // Both name and base URL must be non-blank. If either is empty, the
                            // save is dropped and the form stays open.
                            vm.addCustomServiceProvider(name, baseUrl, providerType)
                            onBack()
                        }
                    },
                )
            }

            // This page and the knowledge-base task center read and write through the Repository
            // itself, not through the view model state.
            SettingsSubRoute.Translation -> TranslationSettingsScreen(
                modifier = Modifier.padding(padding), repository = repository
            )

            SettingsSubRoute.DocumentProcessing -> DocumentProcessingScreen(
                modifier = Modifier.padding(padding),
                state = uiState,
                onSetProvider = { vm.setDocumentProvider(it) },
                onSetModel = { vm.setDocumentModel(it) },
                onSetApiKey = { vm.setDocumentApiKey(it) },
                onSetApiUrl = { vm.setDocumentApiUrl(it) },
            )

            SettingsSubRoute.KnowledgeBase -> KnowledgeBaseSettingsScreen(
                modifier = Modifier.padding(padding), onNavigate = onNavigate
            )

            // Each knowledge-base detail page gets the whole uiState plus one setter that takes
            // that page's settings value as a single argument.
            SettingsSubRoute.KnowledgeBaseBasic -> KnowledgeBaseBasicSettingsScreen(
                modifier = Modifier.padding(padding),
                state = uiState,
                onSetEmbeddingProvider = { vm.setKnowledgeEmbeddingProvider(it) },
            )
            SettingsSubRoute.KnowledgeBaseIndexing -> KnowledgeBaseIndexingSettingsScreen(
                modifier = Modifier.padding(padding),
                state = uiState,
                onSetIndexingSettings = { vm.setKnowledgeIndexingSettings(it) },
            )
            SettingsSubRoute.KnowledgeBaseRetrieval -> KnowledgeBaseRetrievalSettingsScreen(
                modifier = Modifier.padding(padding),
                state = uiState,
                onSetRetrievalSettings = { vm.setKnowledgeRetrievalSettings(it) },
            )
            SettingsSubRoute.KnowledgeBaseAdvanced -> KnowledgeBaseAdvancedSettingsScreen(
                modifier = Modifier.padding(padding),
                state = uiState,
                onSetAdvancedSettings = { vm.setKnowledgeAdvancedSettings(it) },
            )
            SettingsSubRoute.KnowledgeBaseTaskCenter -> KnowledgeBaseTaskCenterScreen(
                modifier = Modifier.padding(padding), repository = repository
            )

            // Each web search field has its own setter, so every change is forwarded to the view
            // model on its own.
            SettingsSubRoute.WebSearch -> WebSearchScreen(
                modifier = Modifier.padding(padding),
                state = uiState,
                onSetEnabled = { vm.setWebSearchEnabled(it) },
                onSetProvider = { vm.setWebSearchProvider(it) },
                onSetBaseUrl = { vm.setWebSearchBaseUrl(it) },
                onSetApiKey = { vm.setWebSearchApiKey(it) },
                onSetRequestTimeout = { vm.setWebSearchRequestTimeout(it) },
                onSetResultSize = vm::setWebSearchResultSize,
            )

            // The MCP page can only add servers through this wiring. The assistant page also
            // reaches it through onOpenMcp.
            SettingsSubRoute.McpTools -> McpToolsScreen(
                modifier = Modifier.padding(padding),
                state = uiState,
                onAddServer = { vm.addMcpServer(it) },
            )

            // The toast is shown right after the clear call returns. It does not wait for any
            // confirmation that the memory was emptied.
            SettingsSubRoute.GlobalMemory -> GlobalMemoryScreen(
                modifier = Modifier.padding(padding),
                state = uiState,
                onSetEnabled = { vm.setMemoryEnabled(it) },
                onAddMemory = { vm.addGlobalMemory(it) },
                onDeleteMemory = { vm.deleteGlobalMemory(it) },
                onClearMemory = {
                    vm.clearGlobalMemory()
                    Toast.makeText(ctx, ctx.getString(R.string.memory_cleared), Toast.LENGTH_SHORT).show()
                },
            )

            // currentAssistantId is read from the repository at composition. The switch callback
            // reads the id again when invoked and forwards that value to the caller.
            SettingsSubRoute.AssistantSettings -> AssistantSettingsScreen(
                modifier = Modifier.padding(padding),
                repository = repository,
                currentAssistantId = repository.getCurrentAssistantId(),
                onSwitchAssistant = { onSwitchAssistant(repository.getCurrentAssistantId()) },
                onOpenMcp = { onNavigate(SettingsSubRoute.McpTools) },
                onOpenMemory = { onNavigate(SettingsSubRoute.GlobalMemory) },
            )

            SettingsSubRoute.About -> AboutScreen(modifier = Modifier.padding(padding))

            // The debug page receives single fields from uiState instead of the whole state, plus
            // the composition scope for its own work.
            SettingsSubRoute.Debug -> DebugSettingsScreen(
                modifier = Modifier.padding(padding),
                repository = repository,
                debugMode = uiState.debugMode,
                tokenAnimationFixedDurationEnabled = uiState.tokenAnimationFixedDurationEnabled,
                tokenAnimationFixedDurationMs = uiState.tokenAnimationFixedDurationMs,
                scope = scope,
                onSetDebugMode = { vm.setDebugMode(it) },
                onSetTokenAnimationFixedDurationEnabled = { vm.setTokenAnimationFixedDurationEnabled(it) },
                onSetTokenAnimationFixedDurationMs = { vm.setTokenAnimationFixedDurationMs(it) },
            )

            // The download page gets only layout padding, with no repository or view model state.
            SettingsSubRoute.ModelDownload -> ModelDownloadScreen(
                modifier = Modifier.padding(padding)
            )
        }
    }
}

/**
 * Top-level settings list. initialSelectedItem is passed through unchanged, and sub-pages are
 * opened only through onNavigate. It is a main route, so its navigation icon opens the drawer.
 */
@Composable
fun SettingScreen(
    onBack: () -> Unit = {},
    initialSelectedItem: Int = 0,
    onNavigate: (SettingsSubRoute) -> Unit = {}
) {
    // No view model is created here. The title is the fixed settingScreenTitle content rather than
    // a route title, and initialSelectedItem goes straight to SettingsHomeScreen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = settingScreenTitle,
                navigationIcon = { IconButton(onClick = onBack, content = settingScreenMenuIcon) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.surface
    ) { padding ->
        SettingsHomeScreen(
            modifier = Modifier.padding(padding), initialSelectedItem = initialSelectedItem, onNavigate = onNavigate
        )
    }
}
