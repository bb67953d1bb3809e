/*
 * Settings screens for model providers: a hub listing provider ids from the Repository with the
 * current one marked, a per-provider model list, two forms that collect fields for a new model or
 * provider, and translation settings. The list screens read the Repository inside remember blocks
 * keyed on a local version counter and on the shared SettingsViewModel state. Bumping version
 * after a delete, or any state emission, makes them read the Repository again, since Compose
 * cannot observe those reads itself. The forms keep their fields in remembered state and only hand
 * trimmed values to their onSave callbacks. The translation screen writes each change straight to
 * Repository properties.
 */
package com.lanrania.aispace.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanrania.aispace.R
import com.lanrania.aispace.components.settings.SettingsOption
import com.lanrania.aispace.data.ProviderModel
import com.lanrania.aispace.data.ProviderType
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.data.builtInProviders
import com.lanrania.aispace.viewmodel.SettingsViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrania.aispace.screens.settings.sections.ComposableSingletonsModelPickerScreen
import com.lanrania.aispace.screens.settings.sections.ComposableSingletonsModelSettingSection as Labels
import com.lanrania.aispace.screens.settings.sections.itemContentTypeAt
import com.lanrania.aispace.screens.settings.sections.itemKeyAt
import com.lanrania.aispace.screens.settings.sections.providerDeleteAction
import com.lanrania.aispace.screens.settings.sections.providerSelectAction
import com.lanrania.aispace.screens.settings.sections.testConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Built-in providers show their localized name; any id not found in builtInProviders, such as a
 * custom one, is shown as the raw id.
 */
@Composable
private fun providerName(provider: String): String =
    builtInProviders.firstOrNull { it.id == provider }?.let { stringResource(it.nameRes) } ?: provider

/** The providers: choosing one opens its models; those the user added can be deleted. */
@Composable
fun ModelHubScreen(
    modifier: Modifier,
    repository: Repository,
    onVendorSelect: (String) -> Unit,
    onCustomApi: () -> Unit,
    onDownloadModel: () -> Unit
) {
    // The pages above this one change providers through the shared view model; its state brings them here.
    val state by viewModel<SettingsViewModel>().uiState.collectAsState()
    // version is a key of the remember blocks below, so incrementing it after a delete forces a
    // fresh read of the provider list and the current provider.
    var version by remember { mutableStateOf(0) }
    // The keys include state as well, so a view-model emission, such as a provider change made on
    // another page, also re-reads both values.
    val providers = remember(version, state) { repository.listProviderIds() }
    val current = remember(version, state) { repository.getServiceProvider() }
    // These are kept as State objects rather than delegated vars so they can be passed as objects
    // to providerDeleteAction below.
    val providerToDelete = remember { mutableStateOf("") }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    LazyColumn(modifier.fillMaxSize()) {
        items(providers.size, key = itemKeyAt({ it }, providers), contentType = itemContentTypeAt({ "provider" }, providers)) { index ->
            val provider = providers[index]
            // The current provider's row shows the selected model from view-model state, and other
            // rows show their base URL. Only ids missing from builtInProviders get a delete
            // button; built-ins get a null trailing slot.
            ListItem(
                headlineContent = { Text(providerName(provider)) },
                supportingContent = { Text(if (provider == current) state.selectedModel else repository.getProviderBaseUrl(provider)) },
                leadingContent = { RadioButton(provider == current, null) },
                trailingContent = if (builtInProviders.none { it.id == provider }) {
                    { IconButton(onClick = providerDeleteAction(provider, providerToDelete, showDeleteConfirm), content = Labels.deleteProviderIcon) }
                } else null,
                modifier = Modifier.clickable(onClick = providerSelectAction(onVendorSelect, provider))
            )
        }
        // This last item is added after all provider rows, so the two buttons always sit at the
        // end of the list.
        item {
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onCustomApi) { Text(stringResource(R.string.settings_add_provider)) }
                TextButton(onClick = onDownloadModel) { Text(stringResource(R.string.settings_local_models)) }
            }
        }
    }
    if (showDeleteConfirm.value) {
        // Confirming deletes the stored id, hides the dialog and bumps version so the list drops
        // the row. Dismiss and cancel only hide it and leave providerToDelete set until the next
        // delete action. The message shows the raw id, not the display name.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = Labels.deleteProviderConfirmTitle,
            text = { Text(stringResource(R.string.settings_delete_provider_confirm, providerToDelete.value)) },
            confirmButton = {
                TextButton(
                    onClick = { repository.deleteCustomProvider(providerToDelete.value); showDeleteConfirm.value = false; version++ },
                    content = Labels.deleteProviderButtonText
                )
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }, content = Labels.deleteProviderCancelText) }
        )
    }
}

/** A provider's models: choosing one makes it the chat's model; the connection can be tested. */
@Composable
fun VendorModelsScreen(modifier: Modifier, repository: Repository, provider: String, onAddModel: () -> Unit) {
    // The context is captured here for testConnection. The scope is tied to this composition, so
    // leaving the screen cancels a test that is still running.
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val vm: SettingsViewModel = viewModel()
    val state by vm.uiState.collectAsState()
    var version by remember { mutableStateOf(0) }
    val models = remember(version, state) { repository.getProviderModels(provider) }
    // selected is non-null only when this provider is the active service provider. Otherwise no
    // radio button is checked, even if a model code matches.
    val selected = remember(version, state) { repository.getSelectedModelName().takeIf { repository.getServiceProvider() == provider } }
    // A non-null value opens the confirmation dialog below; null hides it.
    var modelToDelete by remember { mutableStateOf<ProviderModel?>(null) }
    LazyColumn(modifier.fillMaxSize()) {
        item { ListItem(headlineContent = Labels.apiBaseUrlLabel, supportingContent = { Text(repository.getProviderBaseUrl(provider)) }) }
        // The warning row appears when the key is empty or only whitespace.
        if (repository.getApiKeyForProvider(provider).isBlank()) item { ListItem(headlineContent = Labels.missingApiKeyTitle) }
        // With no models this placeholder row is shown, and the items call below adds nothing.
        if (models.isEmpty()) item { ListItem(headlineContent = { Text(stringResource(R.string.settings_no_models_for_provider)) }) }
        items(models.size, key = itemKeyAt({ it.code }, models), contentType = itemContentTypeAt({ "model" }, models)) { index ->
            val model = models[index]
            ListItem(
                headlineContent = { Text(model.name) },
                supportingContent = {
                    Text(stringResource(R.string.settings_temperature_value, model.temperature) + " · " + stringResource(R.string.settings_top_p_value, model.topP))
                },
                leadingContent = { RadioButton(model.code == selected, null) },
                trailingContent = { IconButton(onClick = { modelToDelete = model }, content = Labels.deleteModelIcon) },
                // Through the shared view model, so the provider list shows the pick when it is on top again.
                modifier = Modifier.clickable {
                    // The model's code, not its display name, is stored, which matches the
                    // comparison with selected above.
                    repository.setSelectedModelName(model.code)
                    vm.setServiceProvider(provider)
                }
            )
        }
        item {
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onAddModel, content = Labels.addModelButtonContent)
                // The test runs in a coroutine, so the click handler returns at once.
                TextButton(onClick = { scope.launch { testConnection(context, repository) } }, content = Labels.testConnectionButtonText)
            }
        }
    }
    // Confirming saves the list minus this model, which removes the first equal element; three
    // models with the second deleted leave two. version++ then reloads models from the Repository.
    modelToDelete?.let { model ->
        AlertDialog(
            onDismissRequest = { modelToDelete = null },
            title = Labels.deleteModelConfirmTitle,
            text = { Text(stringResource(R.string.settings_delete_model_confirm, model.name)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        repository.saveProviderModels(provider, models - model)
                        modelToDelete = null
                        version++
                    },
                    content = Labels.deleteModelButtonText
                )
            },
            dismissButton = { TextButton(onClick = { modelToDelete = null }, content = Labels.deleteModelCancelText) }
        )
    }
}

/** A new model of a provider, with the provider's key and address when given, and its sampling. */
@Composable
fun NewModelFormScreen(
    modifier: Modifier,
    provider: String,
    repository: Repository,
    onSave: (String, String, String, Float, Float, List<String>) -> Unit
) {
    // Text fields start empty. Sampling starts at temperature 0.7 and top-p 1, with only "chat"
    // chosen as an ability.
    var code by remember { mutableStateOf("") }
    var apiKey by remember { mutableStateOf("") }
    var baseUrl by remember { mutableStateOf("") }
    var temperature by remember { mutableStateOf(0.7f) }
    var topP by remember { mutableStateOf(1f) }
    var abilities by remember { mutableStateOf(setOf("chat")) }
    SettingsPage(modifier) {
        OutlinedTextField(code, { code = it }, label = Labels.modelCodeLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(apiKey, { apiKey = it }, label = labelOf(R.string.settings_search_api_key_label), singleLine = true, modifier = Modifier.fillMaxWidth())
        // The provider's current base URL is only a placeholder; if the field is left blank,
        // onSave receives an empty string.
        OutlinedTextField(
            baseUrl, { baseUrl = it }, label = Labels.apiBaseUrlLabel, singleLine = true, modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(repository.getProviderBaseUrl(provider)) }
        )
        Text(stringResource(R.string.settings_temperature_value, temperature))
        // Temperature runs from 0 to 2. The top-p slider below uses Slider's default range of 0 to
        // 1.
        Slider(temperature, { temperature = it }, valueRange = 0f..2f)
        Text(stringResource(R.string.settings_top_p_value, topP))
        Slider(topP, { topP = it })
        Text(stringResource(R.string.settings_model_capabilities), style = MaterialTheme.typography.titleSmall)
        // Each chip toggles one ability in the set. Starting from {chat}, tapping image gives
        // {chat, image}, and tapping chat then gives {image}. Every chip can be cleared, which
        // leaves an empty list.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                "chat" to R.string.settings_model_capability_chat,
                "embedding" to R.string.settings_model_capability_embedding,
                "image" to R.string.settings_model_capability_image
            ).forEach { (ability, label) ->
                FilterChip(ability in abilities, { abilities = if (ability in abilities) abilities - ability else abilities + ability }, labelOf(label))
            }
        }
        // Strings are trimmed before they are passed on. The abilities keep the set's insertion
        // order when converted to a list.
        TextButton(onClick = { onSave(code.trim(), apiKey.trim(), baseUrl.trim(), temperature, topP, abilities.toList()) }, content = Labels.addModelConfirmText)
    }
}

/** A provider of the user's own: its name, address and protocol. */
@Composable
fun NewProviderFormScreen(modifier: Modifier, onSave: (String, String, String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var baseUrl by remember { mutableStateOf("") }
    // The protocol starts as OPENAI until a different option is picked.
    var type by remember { mutableStateOf(ProviderType.OPENAI) }
    SettingsPage(modifier) {
        OutlinedTextField(name, { name = it }, label = Labels.providerNameLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(baseUrl, { baseUrl = it }, label = Labels.providerBaseUrlLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Picking an option only updates local state; nothing is saved until the confirm button is
        // pressed.
        ChoiceSetting(
            stringResource(R.string.settings_protocol_type),
            listOf(
                SettingsOption(ProviderType.OPENAI, stringResource(R.string.provider_openai)),
                SettingsOption(ProviderType.ANTHROPIC, stringResource(R.string.provider_anthropic)),
                SettingsOption(ProviderType.GEMINI, "Gemini")
            ),
            type
        ) { type = it }
        // Name and address are trimmed. The form itself stores nothing; saving is left to onSave.
        TextButton(onClick = { onSave(name.trim(), baseUrl.trim(), type) }, content = Labels.addProviderConfirmText)
    }
}

/** The model translations use (the current one unless chosen) and whether they may reason. */
@Composable
fun TranslationSettingsScreen(modifier: Modifier, repository: Repository) {
    // remember has no keys here, so both values are read from the Repository once, when the screen
    // enters composition.
    var modelRef by remember { mutableStateOf(repository.translationModelRef) }
    var reasoning by remember { mutableStateOf(repository.translationReasoningEnabled) }
    // Every provider's models are flattened into "provider/code" strings, for example "p/m1". The
    // list is also built only once per entry.
    val refs = remember { repository.listProviderIds().flatMap { provider -> repository.getProviderModels(provider).map { "$provider/${it.code}" } } }
    SettingsPage(modifier) {
        ListItem(headlineContent = labelOf(R.string.settings_translation_model), leadingContent = ComposableSingletonsModelPickerScreen.translationModelIcon)
        // The first option stands for the current chat model and shows its name. Every other ref
        // is split at its first slash, so "p/a/b" becomes model "a/b" under provider "p". Each
        // pick is written straight through, so no save button is needed.
        ChoiceSetting(
            stringResource(R.string.settings_select_model),
            listOf(SettingsOption("", stringResource(R.string.translation_current), repository.getSelectedModelName())) +
                refs.map { SettingsOption(it, it.substringAfter('/'), it.substringBefore('/')) },
            modelRef
        ) { modelRef = it; repository.translationModelRef = it }
        // The switch also writes straight through, and the hint below changes with the local
        // reasoning value.
        SwitchSetting(stringResource(R.string.settings_translation_behavior), reasoning) { reasoning = it; repository.translationReasoningEnabled = it }
        Text(stringResource(if (reasoning) R.string.settings_translation_reasoning_enabled_hint else R.string.settings_translation_reasoning_disabled_hint))
    }
}
