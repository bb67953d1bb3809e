/*
 * Builds the settings screens from a few shared Compose pieces: a scrolling page column, entry
 * rows that navigate, and switch, radio-choice, text and number rows. Each screen reads a
 * SettingsUiState snapshot, or repository flows, and sends every change out through a callback;
 * nothing here stores a setting itself. Some changes go through the screen's callback parameters
 * and others through small setter objects built around the SettingsViewModel from viewModel(). The
 * home screens only choose a SettingsSubRoute and leave navigation to the caller. The common and
 * debug pages hold a bit of local dialog state, so a destructive action runs only after the user
 * confirms it.
 */
package com.lanrania.aispace.screens.settings

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrania.aispace.R
import com.lanrania.aispace.components.settings.SettingsOption
import com.lanrania.aispace.components.settings.doneTextButtonContent
import com.lanrania.aispace.data.KnowledgeSettings
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.screens.settings.sections.ComposableSingletonsDebugSettingSection as Debug
import com.lanrania.aispace.screens.settings.ComposableSingletonsSettingsToolScreens as Tools
import com.lanrania.aispace.viewmodel.SettingsUiState
import com.lanrania.aispace.viewmodel.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** A settings page's scrolling column. */
@Composable
internal fun SettingsPage(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) = Column(
    modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    content = content
)

/**
 * Returns a plain lambda rather than a composable, so the string is looked up only when the slot
 * content is composed; this lets callers build labels outside composition and pass them as slot
 * parameters.
 */
internal fun labelOf(id: Int): @Composable () -> Unit = { Text(stringResource(id)) }

/** An entry that opens another page. */
@Composable
internal fun SettingsEntry(title: Int, subtitle: Int?, icon: @Composable () -> Unit, onClick: () -> Unit) = ListItem(
    headlineContent = { Text(stringResource(title)) },
    supportingContent = subtitle?.let { labelOf(it) },
    leadingContent = icon,
    modifier = Modifier.clickable(onClick = onClick)
)

/**
 * A labelled switch whose whole row is the touch target; tapping anywhere calls onChange with the
 * negation of checked, and the row reports itself to accessibility as a switch.
 */
@Composable
internal fun SwitchSetting(label: String, checked: Boolean, onChange: (Boolean) -> Unit) = Row(
    Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
    verticalAlignment = Alignment.CenterVertically
) {
    // The weight takes all the space the switch leaves, which keeps the switch at the end of the
    // row however long the label is.
    Text(label, Modifier.weight(1f))
    // The null handler makes the switch display-only, so a tap reaches onChange once, through the
    // row's toggleable, and never twice.
    Switch(checked, null)
}

/** One choice among options, as radio rows. */
@Composable
internal fun ChoiceSetting(label: String, options: List<SettingsOption>, selected: String, onSelect: (String) -> Unit) {
    // Only a heading; the options follow directly in the caller's column, so this composable emits
    // several siblings rather than one container.
    Text(label, style = MaterialTheme.typography.titleSmall)
    // Selection is matched by value, so if selected equals no option value no radio is shown as
    // chosen, and options sharing a value are all shown as chosen together.
    options.forEach { option ->
        Row(
            Modifier.fillMaxWidth().selectable(option.value == selected, role = Role.RadioButton) { onSelect(option.value) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The null onClick leaves clicks to the row's selectable, which calls onSelect even
            // when the option is already selected.
            RadioButton(option.value == selected, null)
            Column(Modifier.padding(start = 8.dp)) {
                Text(option.label)
                // The subtitle line is drawn only for options that carry one.
                option.subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

/** Options whose labels are string resources. */
@Composable
internal fun optionsOf(vararg options: Pair<String, Int>): List<SettingsOption> = options.map { SettingsOption(it.first, stringResource(it.second)) }

/** Low, medium and high. */
@Composable
internal fun levelOptions() = optionsOf("low" to R.string.level_low, "medium" to R.string.level_medium, "high" to R.string.level_high)

/** A text value saved by Done, on the keyboard or beside the field once it is changed. */
@Composable
internal fun TextSetting(label: @Composable () -> Unit, value: String, number: Boolean = false, onSave: (String) -> Unit) {
    // Keyed on value, so when the saved value changes from outside, the local text resets to it
    // and any unsaved typing is dropped.
    var text by remember(value) { mutableStateOf(value) }
    // The number flag only picks the keyboard type and does not filter what is typed; validation
    // is left to onSave, as NumberSetting does.
    OutlinedTextField(
        text, { text = it }, label = label, singleLine = true, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text),
        keyboardActions = KeyboardActions(onDone = { onSave(text) }),
        trailingIcon = { if (text != value) TextButton(onClick = { onSave(text) }, content = doneTextButtonContent) }
    )
}

/** A whole number saved by Done; anything else is left unsaved. */
@Composable
internal fun NumberSetting(label: Int, value: Int, onSave: (Int) -> Unit) =
    TextSetting(labelOf(label), value.toString(), number = true) { text -> text.trim().toIntOrNull()?.let(onSave) }

/** The settings home: the groups of pages. */
@Composable
fun SettingsHomeScreen(modifier: Modifier, initialSelectedItem: Int, onNavigate: (SettingsSubRoute) -> Unit) {
    // Each pair holds the route, its title and subtitle resources, and its icon; the list order
    // sets both the display order and the item indices that initialSelectedItem refers to.
    val entries = listOf(
        Triple(SettingsSubRoute.Common, R.string.settings_common_title, R.string.settings_home_common_subtitle) to Tools.commonIcon,
        Triple(SettingsSubRoute.ModelManagement, R.string.settings_model_management_title, R.string.settings_home_model_subtitle) to Tools.modelManagementIcon,
        Triple(SettingsSubRoute.ToolSettings, R.string.settings_tools_title, R.string.settings_home_tools_subtitle) to Tools.toolSettingsIcon,
        Triple(SettingsSubRoute.GlobalMemory, R.string.settings_global_memory_title, R.string.settings_home_memory_subtitle) to Tools.globalMemoryIcon,
        Triple(SettingsSubRoute.Advanced, R.string.settings_more_title, R.string.settings_home_more_subtitle) to Tools.advancedIcon,
        Triple(SettingsSubRoute.About, R.string.settings_about_title, R.string.settings_home_about_subtitle) to Tools.aboutIcon
    )
    // initialSelectedItem becomes the first visible item index, so 3 opens with the global memory
    // entry at the top; the state is remembered, so later changes to the argument do not scroll
    // the list.
    LazyColumn(modifier.fillMaxSize(), rememberLazyListState(initialSelectedItem)) {
        // One lazy item per entry, and a tap hands that entry's route to onNavigate.
        entries.forEach { (entry, icon) ->
            item { SettingsEntry(entry.second, entry.third, icon) { onNavigate(entry.first) } }
        }
    }
}

/**
 * The tools group page: five entries, each of which only navigates to its own route.
 */
@Composable
fun ToolSettingsHomeScreen(modifier: Modifier, onNavigate: (SettingsSubRoute) -> Unit) = SettingsPage(modifier) {
    SettingsEntry(R.string.settings_translation_title, R.string.settings_tools_translation_subtitle, Tools.translationIcon) { onNavigate(SettingsSubRoute.Translation) }
    SettingsEntry(R.string.settings_document_processing_title, R.string.settings_tools_document_subtitle, Tools.documentProcessingIcon) { onNavigate(SettingsSubRoute.DocumentProcessing) }
    SettingsEntry(R.string.settings_knowledge_base_title, R.string.settings_tools_knowledge_subtitle, Tools.knowledgeBaseIcon) { onNavigate(SettingsSubRoute.KnowledgeBase) }
    SettingsEntry(R.string.settings_web_search_title, R.string.settings_tools_search_subtitle, Tools.webSearchIcon) { onNavigate(SettingsSubRoute.WebSearch) }
    SettingsEntry(R.string.settings_mcp_title, R.string.settings_tools_mcp_subtitle, Tools.mcpToolsIcon) { onNavigate(SettingsSubRoute.McpTools) }
}

/**
 * The advanced group page; the assistant entry passes a null subtitle, so SettingsEntry leaves out
 * its supporting line.
 */
@Composable
fun AdvancedSettingsHomeScreen(modifier: Modifier, onNavigate: (SettingsSubRoute) -> Unit) = SettingsPage(modifier) {
    SettingsEntry(R.string.assistant_settings, null, Tools.assistantSettingsIcon) { onNavigate(SettingsSubRoute.AssistantSettings) }
    SettingsEntry(R.string.settings_debug_title, R.string.settings_debug_subtitle, Tools.debugIcon) { onNavigate(SettingsSubRoute.Debug) }
    SettingsEntry(R.string.settings_model_download_title, R.string.settings_model_download_subtitle, Tools.modelDownloadIcon) { onNavigate(SettingsSubRoute.ModelDownload) }
}

/** Appearance, language, notifications, and clearing data. */
@Composable
fun CommonSettingsScreen(
    modifier: Modifier,
    state: SettingsUiState,
    onClearAllData: () -> Unit,
    onClearKnowledgeBase: () -> Unit,
    onSetThemeMode: (String) -> Unit,
    onSetFontSize: (Int) -> Unit,
    onSetFontFamily: (String) -> Unit
) {
    // Fetched from the nearest ViewModelStoreOwner and used for the settings that have no callback
    // parameter here.
    val vm: SettingsViewModel = viewModel()
    // Holds the pending destructive action as a pair of its title resource and the action; null
    // means no dialog, and one dialog serves both clear buttons.
    var confirm by remember { mutableStateOf<Pair<Int, () -> Unit>?>(null) }
    SettingsPage(modifier) {
        ChoiceSetting(
            stringResource(R.string.settings_theme_mode_title),
            optionsOf("system" to R.string.theme_system, "light" to R.string.theme_light, "dark" to R.string.theme_dark),
            state.themeMode, onSetThemeMode
        )
        Text(stringResource(R.string.settings_font_size_title), style = MaterialTheme.typography.titleSmall)
        // The range 12 to 24 with 11 steps gives 13 stops, one per whole size, and rounding turns
        // a reported float such as 15.9999 into 16.
        Slider(state.fontSize.toFloat(), { onSetFontSize(it.roundToInt()) }, valueRange = 12f..24f, steps = 11)
        // A continuous slider with no steps, so any scale between 0.8 and 1.4 can be stored.
        Slider(state.fontScale, FontScaleSetter(vm), valueRange = 0.8f..1.4f)
        // Maps the stored family name to a typeface; each button previews its name in its own
        // family and marks the current one with a check.
        val families = mapOf("default" to FontFamily.Default, "serif" to FontFamily.Serif, "monospace" to FontFamily.Monospace)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            families.forEach { (name, family) ->
                TextButton(onClick = { onSetFontFamily(name) }) { Text(if (name == state.fontFamily) "✓ $name" else name, fontFamily = family) }
            }
        }
        // The preview multiplies size by scale, for example 16 times 1.25 gives 20 sp; an unknown
        // family name finds no entry, so the lookup gives null and the text keeps its default
        // family.
        Text(
            stringResource(R.string.settings_font_preview),
            fontSize = (state.fontSize * state.fontScale).sp,
            fontFamily = families[state.fontFamily]
        )
        // Transparency reuses the shared low, medium and high options.
        ChoiceSetting(
            stringResource(R.string.settings_transparency_title),
            levelOptions(),
            state.transparencyLevel, TransparencyLevelSetter(vm)
        )
        // A header row with no click handler; the language radio list below does the selecting.
        ListItem(headlineContent = labelOf(R.string.settings_language_title), leadingContent = languageIcon)
        ChoiceSetting(
            stringResource(R.string.settings_language_choose),
            optionsOf(
                "system" to R.string.language_system, "en" to R.string.translation_language_english,
                "zh-Hans" to R.string.language_zh_hans, "ja" to R.string.language_ja
            ),
            state.language, SetLanguageRef(vm)
        )
        ListItem(
            headlineContent = labelOf(R.string.settings_notifications_title),
            leadingContent = notificationsIcon,
            trailingContent = { Switch(state.notificationsEnabled, SetNotificationsEnabledRef(vm)) }
        )
        // Only records which action is pending; nothing is cleared until the dialog's confirm
        // button is pressed.
        TextButton(onClick = { confirm = R.string.knowledge_delete_title to onClearKnowledgeBase }) { Text(stringResource(R.string.knowledge_delete_title)) }
        TextButton(onClick = { confirm = R.string.settings_debug_delete_local_data to onClearAllData }) { Text(stringResource(R.string.settings_debug_delete_local_data)) }
    }
    // The confirm button clears the pending state before it runs the action, so the dialog closes
    // even if the action itself fails; both actions share the same message text.
    confirm?.let { (title, action) ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = labelOf(title),
            text = Debug.deleteLocalDataConfirmMessage,
            confirmButton = { TextButton(onClick = { confirm = null; action() }, content = Debug.confirmButtonText) },
            dismissButton = { TextButton(onClick = { confirm = null }, content = Debug.cancelButtonText) }
        )
    }
}

/**
 * The document processing page: connection fields first, then recognition switches and render
 * quality.
 */
@Composable
fun DocumentProcessingScreen(
    modifier: Modifier,
    state: SettingsUiState,
    onSetProvider: (String) -> Unit,
    onSetModel: (String) -> Unit,
    onSetApiKey: (String) -> Unit,
    onSetApiUrl: (String) -> Unit
) {
    // The switches and the quality choice below save through setter objects built on this view
    // model, while the text fields use the callback parameters.
    val vm: SettingsViewModel = viewModel()
    SettingsPage(modifier) {
        // Each field saves only on Done, and a later change to the saved value from outside resets
        // the field.
        TextSetting(labelOf(R.string.settings_provider_name), state.documentProvider, onSave = onSetProvider)
        TextSetting(labelOf(R.string.settings_model_name), state.documentModel, onSave = onSetModel)
        TextSetting(labelOf(R.string.settings_search_api_key_label), state.documentApiKey, onSave = onSetApiKey)
        TextSetting(labelOf(R.string.settings_api_base_url), state.documentApiUrl, onSave = onSetApiUrl)
        Text(stringResource(R.string.settings_document_recognition_and_format), style = MaterialTheme.typography.titleSmall)
        // Each switch sends the new boolean straight to its setter with no confirmation.
        SwitchSetting(stringResource(R.string.settings_document_auto_ocr), state.documentAutoOcrEnabled, SetDocumentAutoOcrEnabledRef(vm))
        SwitchSetting(stringResource(R.string.settings_document_prefer_epub), state.documentPreferEpub, SetDocumentPreferEpubRef(vm))
        SwitchSetting(stringResource(R.string.settings_document_remove_background), state.documentRemoveBackground, SetDocumentRemoveBackgroundRef(vm))
        ChoiceSetting(
            stringResource(R.string.settings_document_render),
            levelOptions(),
            state.documentRenderQuality, SetDocumentRenderQualityRef(vm)
        )
    }
}

/**
 * Knowledge base sub-pages, reached only through onNavigate; some entries reuse icons from the
 * main settings groups.
 */
@Composable
fun KnowledgeBaseSettingsScreen(modifier: Modifier, onNavigate: (SettingsSubRoute) -> Unit) = SettingsPage(modifier) {
    SettingsEntry(R.string.settings_basic_title, R.string.settings_knowledge_basic_subtitle, Tools.commonIcon) { onNavigate(SettingsSubRoute.KnowledgeBaseBasic) }
    SettingsEntry(R.string.settings_knowledge_indexing_title, R.string.settings_knowledge_indexing_subtitle, Tools.knowledgeBaseIcon) { onNavigate(SettingsSubRoute.KnowledgeBaseIndexing) }
    SettingsEntry(R.string.settings_knowledge_retrieval_title, R.string.settings_knowledge_retrieval_subtitle, Tools.webSearchIcon) { onNavigate(SettingsSubRoute.KnowledgeBaseRetrieval) }
    SettingsEntry(R.string.settings_knowledge_advanced_title, R.string.settings_knowledge_advanced_subtitle, Tools.advancedIcon) { onNavigate(SettingsSubRoute.KnowledgeBaseAdvanced) }
    SettingsEntry(R.string.settings_knowledge_task_center, R.string.settings_knowledge_task_center_subtitle, Tools.modelManagementIcon) { onNavigate(SettingsSubRoute.KnowledgeBaseTaskCenter) }
}

/**
 * The embedding model choice offers only the refs listed in state; the selected one is matched
 * against knowledgeSettings.
 */
@Composable
fun KnowledgeBaseBasicSettingsScreen(modifier: Modifier, state: SettingsUiState, onSetEmbeddingProvider: (String) -> Unit) = SettingsPage(modifier) {
    // A ref such as "abc/def" shows "def" as its label and "abc" as its subtitle; a ref with no
    // slash shows the whole ref in both places, because both substring calls then return the
    // original string.
    ChoiceSetting(
        stringResource(R.string.knowledge_embedding_model),
        state.embeddingModelRefs.map { SettingsOption(it, it.substringAfter('/'), it.substringBefore('/')) },
        state.knowledgeSettings.embeddingModelRef, onSetEmbeddingProvider
    )
}

/**
 * Indexing sizes, each saved as a whole KnowledgeSettings copy rather than as a single field.
 */
@Composable
fun KnowledgeBaseIndexingSettingsScreen(modifier: Modifier, state: SettingsUiState, onSetIndexingSettings: (KnowledgeSettings) -> Unit) =
    SettingsPage(modifier) {
        // Captured once per composition, so each save copies the settings as they were last shown,
        // with only one field changed.
        val settings = state.knowledgeSettings
        // No bounds are checked here: zero, negative values, or an overlap larger than the chunk
        // size are passed on as typed.
        NumberSetting(R.string.settings_knowledge_chunk_target_chars, settings.chunkSize) { onSetIndexingSettings(settings.copy(chunkSize = it)) }
        NumberSetting(R.string.settings_knowledge_chunk_overlap_chars, settings.chunkOverlap) { onSetIndexingSettings(settings.copy(chunkOverlap = it)) }
    }

/**
 * The retrieval page edits only topK.
 */
@Composable
fun KnowledgeBaseRetrievalSettingsScreen(modifier: Modifier, state: SettingsUiState, onSetRetrievalSettings: (KnowledgeSettings) -> Unit) =
    SettingsPage(modifier) {
        // Any whole number is forwarded as topK, including zero or a negative value.
        NumberSetting(R.string.settings_knowledge_search_top_k, state.knowledgeSettings.topK) { onSetRetrievalSettings(state.knowledgeSettings.copy(topK = it)) }
    }

/**
 * A single switch, saved as a full copy of the current settings.
 */
@Composable
fun KnowledgeBaseAdvancedSettingsScreen(modifier: Modifier, state: SettingsUiState, onSetAdvancedSettings: (KnowledgeSettings) -> Unit) =
    SettingsPage(modifier) {
        // Flipping it copies the current settings with only the inherit flag changed.
        SwitchSetting(stringResource(R.string.settings_knowledge_inherit_defaults), state.knowledgeSettings.inheritAssistantDefaultsToConversation) {
            onSetAdvancedSettings(state.knowledgeSettings.copy(inheritAssistantDefaultsToConversation = it))
        }
    }

/** The indexing jobs running now. */
@Composable
fun KnowledgeBaseTaskCenterScreen(modifier: Modifier, repository: Repository) {
    // Collected without an initial value, so the flow must already hold one; every update
    // recomposes the list.
    val jobs by repository.knowledgeIndexJobs.collectAsState()
    SettingsPage(modifier) {
        // The empty message and the loop cannot both draw anything, since the loop draws nothing
        // when the list is empty.
        if (jobs.isEmpty()) Text(stringResource(R.string.settings_knowledge_no_tasks))
        jobs.forEach { ListItem(headlineContent = { Text(it.title) }, supportingContent = { Text(it.stage) }) }
    }
}

/**
 * The web search page: the on switch, the engine, connection fields, result handling and a site
 * blacklist.
 */
@Composable
fun WebSearchScreen(
    modifier: Modifier,
    state: SettingsUiState,
    onSetEnabled: (Boolean) -> Unit,
    onSetProvider: (String) -> Unit,
    onSetBaseUrl: (String) -> Unit,
    onSetApiKey: (String) -> Unit,
    onSetRequestTimeout: (Int) -> Unit,
    onSetResultSize: (Int) -> Unit
) {
    val vm: SettingsViewModel = viewModel()
    SettingsPage(modifier) {
        SwitchSetting(stringResource(R.string.settings_web_search_title), state.webSearchEnabled, onSetEnabled)
        ChoiceSetting(
            stringResource(R.string.settings_search_default_engine),
            listOf(
                SettingsOption(Repository.WEB_SEARCH_SEARXNG, stringResource(R.string.settings_search_local_providers), stringResource(R.string.settings_search_searxng_hint)),
                SettingsOption(Repository.WEB_SEARCH_BUILTIN, stringResource(R.string.web_search_provider_builtin), stringResource(R.string.settings_search_builtin_available))
            ),
            state.webSearchProvider, onSetProvider
        )
        TextSetting(labelOf(R.string.settings_api_base_url), state.webSearchBaseUrl, onSave = onSetBaseUrl)
        TextSetting(labelOf(R.string.settings_search_api_key_label), state.webSearchApiKey, onSave = onSetApiKey)
        // Result count and timeout accept any whole number without a range check; text that does
        // not parse is not saved.
        NumberSetting(R.string.settings_search_result_count, state.webSearchResultSize, onSetResultSize)
        NumberSetting(R.string.settings_search_request_timeout, state.webSearchRequestTimeout, onSetRequestTimeout)
        SwitchSetting(stringResource(R.string.settings_search_include_date), state.searchIncludeDate, SetSearchIncludeDateRef(vm))
        ChoiceSetting(
            stringResource(R.string.settings_search_result_compression),
            listOf(SettingsOption("none", stringResource(R.string.settings_search_no_compression)), SettingsOption("truncate", stringResource(R.string.settings_search_truncate))),
            state.searchCompression, SetSearchCompressionRef(vm)
        )
        // The blacklist: sites whose results are left out.
        val setBlacklist = SetSearchBlacklistRef(vm)
        // The rule list below is rebuilt from state on every recomposition, so it always shows the
        // saved list.
        Text(stringResource(R.string.settings_search_blacklist), style = MaterialTheme.typography.titleSmall)
        if (state.searchBlacklist.isEmpty()) Text(stringResource(R.string.settings_search_no_rules))
        state.searchBlacklist.forEach { rule ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(rule, Modifier.weight(1f))
                // Removing a rule saves a new list without it; the list minus operator drops only
                // its first match, which is enough while added rules are kept distinct.
                TextButton(onClick = { setBlacklist(state.searchBlacklist - rule) }, content = Tools.removeRuleButtonText)
            }
        }
        // The draft rule lives only on this screen and is not saved until it is added.
        var rule by remember { mutableStateOf("") }
        OutlinedTextField(rule, { rule = it }, placeholder = Tools.rulePlaceholder, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The button is enabled only for non-blank text, so the trimmed rule is never empty;
        // adding a rule that already exists leaves the list unchanged but still calls the setter,
        // and the draft is cleared either way.
        TextButton(onClick = { setBlacklist((state.searchBlacklist + rule.trim()).distinct()); rule = "" }, enabled = rule.isNotBlank(), content = Tools.addRuleButtonText)
    }
}

/**
 * MCP servers are listed as plain text; this page offers only adding a server, with no edit or
 * removal.
 */
@Composable
fun McpToolsScreen(modifier: Modifier, state: SettingsUiState, onAddServer: (String) -> Unit) {
    val vm: SettingsViewModel = viewModel()
    SettingsPage(modifier) {
        SwitchSetting(stringResource(R.string.settings_mcp_enable_tools), state.mcpToolsEnabled, SetMcpToolsEnabledRef(vm))
        Text(stringResource(R.string.settings_mcp_server_list), style = MaterialTheme.typography.titleSmall)
        if (state.mcpServers.isEmpty()) Text(stringResource(R.string.settings_mcp_no_server))
        // Servers are shown in the order state holds them.
        state.mcpServers.forEach { Text(it) }
        var url by remember { mutableStateOf("") }
        OutlinedTextField(url, { url = it }, label = labelOf(R.string.settings_mcp_server_url), singleLine = true, modifier = Modifier.fillMaxWidth())
        // The URL is passed untrimmed to onAddServer and then the field is cleared; the button
        // stays disabled while the text is blank.
        TextButton(onClick = { onAddServer(url); url = "" }, enabled = url.isNotBlank()) { Text(stringResource(R.string.settings_mcp_add_server)) }
    }
}

/**
 * Global memory: the on switch, the mode, the retention days, and the stored memories with add,
 * delete and clear.
 */
@Composable
fun GlobalMemoryScreen(
    modifier: Modifier,
    state: SettingsUiState,
    onSetEnabled: (Boolean) -> Unit,
    onAddMemory: (String) -> Unit,
    onDeleteMemory: (String) -> Unit,
    onClearMemory: () -> Unit
) {
    val vm: SettingsViewModel = viewModel()
    SettingsPage(modifier) {
        SwitchSetting(stringResource(R.string.settings_global_memory_enable), state.memoryEnabled, onSetEnabled)
        ChoiceSetting(
            stringResource(R.string.settings_global_memory_mode),
            listOf(
                SettingsOption("context", stringResource(R.string.settings_global_memory_mode_context)),
                SettingsOption("summary", stringResource(R.string.settings_global_memory_mode_summary))
            ),
            state.memoryMode, SetGlobalMemoryModeRef(vm)
        )
        // Parses the same way as NumberSetting, trimming and then toIntOrNull, but saves through
        // the view model setter; text such as "7.5" is left unsaved.
        TextSetting(Tools.retentionDaysLabel, state.memoryRetentionDays.toString(), number = true) { text ->
            text.trim().toIntOrNull()?.let(SetGlobalMemoryRetentionDaysRef(vm))
        }
        state.memories.forEach { memory ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(memory.text, Modifier.weight(1f))
                // Deletes by id, so memories with the same text are removed one at a time.
                IconButton(onClick = { onDeleteMemory(memory.id) }) { Icon(Icons.Outlined.Delete, stringResource(R.string.action_delete)) }
            }
        }
        // The draft memory text; its field is not single-line, so multi-line memories can be
        // entered.
        var text by remember { mutableStateOf("") }
        OutlinedTextField(text, { text = it }, label = labelOf(R.string.settings_global_memory_title), modifier = Modifier.fillMaxWidth())
        // Sends the text as typed and clears the draft; blank text keeps the button disabled.
        TextButton(onClick = { onAddMemory(text); text = "" }, enabled = text.isNotBlank()) { Text(stringResource(R.string.action_add)) }
        // Clearing runs at once with no dialog and is disabled while there are no memories.
        TextButton(onClick = onClearMemory, enabled = state.memories.isNotEmpty(), content = Tools.clearAllMemoriesButtonText)
    }
}

/**
 * Shows the app name with its version string.
 */
@Composable
fun AboutScreen(modifier: Modifier) {
    val context = LocalContext.current
    // Read once and remembered; a lookup failure or a null versionName both become an empty
    // string, so the format argument is never null.
    val version = remember { runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty() }
    SettingsPage(modifier) {
        // The version is formatted into its string resource as the supporting line.
        ListItem(headlineContent = labelOf(R.string.app_name), supportingContent = { Text(stringResource(R.string.settings_version_name, version)) }, leadingContent = Tools.aboutIcon)
    }
}

/**
 * A lazy column holding one item whose content is settingsConfigItem.
 */
@Composable
fun ModelDownloadScreen(modifier: Modifier) {
    // Padding is applied after fillMaxSize, so it insets the list inside the full screen area.
    LazyColumn(modifier.fillMaxSize().padding(16.dp)) { item(content = settingsConfigItem) }
}

/** Debug mode, the reply animation, and clearing conversations or all local data. */
@Composable
fun DebugSettingsScreen(
    modifier: Modifier,
    repository: Repository,
    debugMode: Boolean,
    tokenAnimationFixedDurationEnabled: Boolean,
    tokenAnimationFixedDurationMs: Int,
    scope: CoroutineScope,
    onSetDebugMode: (Boolean) -> Unit,
    onSetTokenAnimationFixedDurationEnabled: (Boolean) -> Unit,
    onSetTokenAnimationFixedDurationMs: (Int) -> Unit
) {
    // Needed for the Toast that reports the result of each clearing.
    val context = LocalContext.current
    val vm: SettingsViewModel = viewModel()
    // Only deleting all local data asks for confirmation; the two conversation clears run as soon
    // as they are tapped.
    var confirmDelete by remember { mutableStateOf(false) }
    // Runs one clearing off the screen's scope and reports how it went.
    val clear: (Int, Int, suspend () -> Unit) -> Unit = { done, failed, work ->
        scope.launch(Dispatchers.Main) {
            // runCatching turns any exception from the work into the failure message, and the
            // toast is shown only after the work has finished.
            val message = if (runCatching { work() }.isSuccess) done else failed
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
    SettingsPage(modifier) {
        SwitchSetting(stringResource(R.string.settings_debug_subtitle), debugMode, onSetDebugMode)
        SwitchSetting(stringResource(R.string.settings_debug_token_animation_title), tokenAnimationFixedDurationEnabled, onSetTokenAnimationFixedDurationEnabled)
        Text(
            if (tokenAnimationFixedDurationEnabled) stringResource(R.string.settings_debug_token_animation_value, tokenAnimationFixedDurationMs)
            else stringResource(R.string.settings_debug_token_animation_disabled)
        )
        // The duration slider is shown only while the fixed duration is enabled; turning the
        // switch off hides it and leaves the stored value unchanged.
        if (tokenAnimationFixedDurationEnabled) {
            // A continuous range from 50 to 1000 ms, rounded to whole milliseconds before saving.
            Slider(tokenAnimationFixedDurationMs.toFloat(), { onSetTokenAnimationFixedDurationMs(it.roundToInt()) }, valueRange = 50f..1000f)
        }
        // Clears only the conversations of the assistant that getCurrentAssistantId returns.
        TextButton(
            onClick = { clear(R.string.settings_debug_cleared_current_assistant, R.string.settings_debug_clear_conversation_failed) { repository.deleteConversations(repository.getCurrentAssistantId()) } },
            content = Debug.clearCurrentAssistantConversationsText
        )
        // Passing null where the current assistant clear passes an assistant id.
        TextButton(
            onClick = { clear(R.string.settings_debug_cleared_all_assistants, R.string.settings_debug_clear_conversation_failed) { repository.deleteConversations(null) } },
            content = Debug.clearAllConversationsText
        )
        TextButton(onClick = { confirmDelete = true }, content = Debug.deleteLocalDataText)
    }
    // Set only by the delete button and reset by every dialog button and by dismissal.
    if (confirmDelete) {
        // On confirm the dialog closes first, then clearAllData is started and awaited inside
        // clear, so the toast reports whether that work finished or failed.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = Debug.deleteLocalDataConfirmTitle,
            text = Debug.deleteLocalDataConfirmMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        clear(R.string.settings_debug_local_data_cleared, R.string.settings_debug_delete_failed) { vm.clearAllData().await() }
                    },
                    content = Debug.confirmButtonText
                )
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = Debug.cancelButtonText) }
        )
    }
}
