/*
 * Compose screens for browsing, adding and editing assistants, all read and written through
 * Repository. AssistantListScreen shows assistants grouped by category and hands a chosen one to
 * the caller to switch to or configure. AssistantSettingsScreen shows one of three pages, chosen
 * by local state: the settings home, one section, or the advanced page; AssistantPage gives such
 * content a top bar. Each content composable looks up its assistant with assistantOf and edits a
 * copy in local state. Sections write only when their confirm button is pressed, while the
 * advanced page saves on every tap.
 */
package com.lanrania.aispace.screens.assistant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanrania.aispace.R
import com.lanrania.aispace.data.Agent
import com.lanrania.aispace.data.AssistantModelConfig
import com.lanrania.aispace.data.BuiltInAssistants
import com.lanrania.aispace.data.KnowledgeBaseDto
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.screens.assistant.ComposableSingletonsAssistantSettingsFullScreen as Parts
import java.util.UUID

/** The assistant of this id as it is now, or the default one for an id the app does not know. */
private fun assistantOf(repository: Repository, assistantId: String): Agent =
    repository.listAssistants().firstOrNull { it.id == assistantId } ?: repository.listAssistants().first()

/**
 * The assistant catalogue: the default assistant, the user's own and the built-in ones by
 * category; an assistant opens its actions (switch to it, its settings); Add makes a new one.
 */
@Composable
internal fun AssistantListScreen(
    repository: Repository,
    currentAssistantId: String,
    refreshKey: Any,
    onOpenDrawer: () -> Unit,
    onSwitch: (String) -> Unit,
    onOpenSettings: (String) -> Unit
) {
    // Bumped after an assistant is added so that the remembered list below is read again.
    var version by remember { mutableStateOf(0) }
    // The repository is read again only when version or the caller's refreshKey changes.
    val assistants = remember(version, refreshKey) { repository.listAssistants() }
    // The assistant whose action dialog is open; null means no dialog is shown.
    var chosen by remember { mutableStateOf<Agent?>(null) }
    var adding by remember { mutableStateOf(false) }
    val groups = assistants.groupBy { it.category }
    // Display order: the empty category first, then the user's own, then the built-in categories.
    // An assistant whose category is in none of these is never listed.
    val order = listOf("", BuiltInAssistants.CATEGORY_USER) + BuiltInAssistants.categoryIds()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.assistant_list_title)) },
                navigationIcon = { IconButton(onClick = onOpenDrawer) { Icon(Icons.Outlined.Menu, stringResource(R.string.cd_open_drawer)) } }
            )
        },
        floatingActionButton = { ExtendedFloatingActionButton(onClick = { adding = true }) { Text(stringResource(R.string.assistant_add)) } }
    ) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // distinct keeps a category from showing twice if categoryIds repeats one of the first
            // two. The filter drops categories that have no assistants.
            order.distinct().filter { it in groups }.forEach { category ->
                if (category.isNotEmpty()) {
                    // The empty category gets no header, so its assistants open the list without a
                    // title.
                    item(key = "header_$category") {
                        Text(repository.getAssistantCategoryLabel(category), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
                    }
                }
                val list = groups.getValue(category)
                // Items are keyed by assistant id, and LazyColumn needs keys that are unique
                // across the whole list, so no two assistants may share an id, even in different
                // categories.
                items(list.size, key = { list[it].id }) { index ->
                    val agent = list[index]
                    Card(Modifier.fillMaxWidth().clickable { chosen = agent }) {
                        ListItem(
                            leadingContent = { Text(agent.emoji, style = MaterialTheme.typography.headlineSmall) },
                            headlineContent = { Text(agent.name) },
                            supportingContent = {
                                Text(if (agent.id == currentAssistantId) stringResource(R.string.assistant_current_in_use) else agent.description, maxLines = 2)
                            }
                        )
                    }
                }
            }
        }
    }
    // Both buttons clear chosen before acting. Confirm switches to the assistant and dismiss opens
    // its settings. The text falls back to the system prompt when the description is blank.
    chosen?.let { agent ->
        AlertDialog(
            onDismissRequest = { chosen = null },
            title = { Text("${agent.emoji} ${agent.name}") },
            text = { Text(agent.description.ifBlank { agent.systemPrompt }) },
            confirmButton = { TextButton(onClick = { chosen = null; onSwitch(agent.id) }) { Text(stringResource(R.string.assistant_switch_to_this)) } },
            dismissButton = { TextButton(onClick = { chosen = null; onOpenSettings(agent.id) }) { Text(stringResource(R.string.assistant_settings)) } }
        )
    }
    if (adding) {
        // These fields are remembered inside the if block, so they reset to their defaults each
        // time the dialog opens again.
        var name by remember { mutableStateOf("") }
        var emoji by remember { mutableStateOf("🙂") }
        var prompt by remember { mutableStateOf("") }
        // Confirm is enabled only for a non-blank name. It saves a new assistant whose id is
        // "user_" plus a random UUID, in CATEGORY_USER, with trimmed fields and an empty
        // description, then bumps version to reload the list.
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text(stringResource(R.string.assistant_add)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.assistant_name)) }, singleLine = true)
                    OutlinedTextField(emoji, { emoji = it }, label = { Text(stringResource(R.string.emoji_picker_title)) }, singleLine = true)
                    OutlinedTextField(prompt, { prompt = it }, label = { Text(stringResource(R.string.assistant_prompt_label)) })
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        repository.saveAssistant(
                            Agent("user_" + UUID.randomUUID(), name.trim(), "", prompt.trim(), BuiltInAssistants.CATEGORY_USER, 0, emoji.trim())
                        )
                        adding = false
                        version++
                    },
                    enabled = name.isNotBlank(),
                    content = Parts.confirmThisButtonText
                )
            },
            dismissButton = { TextButton(onClick = { adding = false }, content = Parts.cancelButtonText) }
        )
    }
}

/**
 * mapOf keeps insertion order, so this is the order the home page lists sections in. CommonPhrases
 * has no entry, so the home page offers no way into it.
 */
private val sectionIcons = mapOf(
    AssistantSettingsSection.Prompt to Parts.promptSectionIcon,
    AssistantSettingsSection.Model to Parts.modelSectionIcon,
    AssistantSettingsSection.Knowledge to Parts.knowledgeSectionIcon,
    AssistantSettingsSection.Mcp to Parts.mcpSectionIcon,
    AssistantSettingsSection.Memory to Parts.memorySectionIcon
)

/** An assistant's settings home: its sections, the advanced page, and deleting one of the user's own. */
@Composable
internal fun AssistantSettingsHomeContent(
    repository: Repository,
    assistantId: String,
    onOpenSection: (AssistantSettingsSection) -> Unit,
    onOpenAdvanced: () -> Unit,
    onDeleted: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read when this content first composes for an id. Because AssistantSettingsScreen removes the
    // home while a section is open, returning to it reads the saved changes again.
    val agent = remember(assistantId) { assistantOf(repository, assistantId) }
    var confirmDelete by remember { mutableStateOf(false) }
    Column(modifier.verticalScroll(rememberScrollState())) {
        ListItem(leadingContent = { Text(agent.emoji, style = MaterialTheme.typography.headlineSmall) }, headlineContent = { Text(agent.name) })
        sectionIcons.forEach { (section, icon) ->
            ListItem(headlineContent = { Text(stringResource(section.titleRes)) }, leadingContent = icon, modifier = Modifier.clickable { onOpenSection(section) })
        }
        ListItem(headlineContent = { Text(stringResource(R.string.assistant_advanced_settings)) }, leadingContent = Parts.advancedSettingsIcon, modifier = Modifier.clickable(onClick = onOpenAdvanced))
        // Only the user's own assistants offer Delete; built-in ones do not.
        if (agent.category == BuiltInAssistants.CATEGORY_USER) {
            TextButton(onClick = { confirmDelete = true }, modifier = Modifier.padding(16.dp), content = Parts.deleteAssistantButtonText)
        }
    }
    if (confirmDelete) {
        // After deleting, onDeleted lets the caller leave this page, since assistantOf would now
        // fall back to the first assistant.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = Parts.deleteAssistantTitle,
            text = { Text(stringResource(R.string.assistant_delete_confirm, agent.name)) },
            confirmButton = { TextButton(onClick = { confirmDelete = false; repository.deleteAssistant(agent.id); onDeleted() }, content = Parts.deleteButtonText) },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = Parts.cancelButtonText) }
        )
    }
}

/** One section of an assistant's settings, saved by its confirm button. */
@Composable
internal fun AssistantSectionContent(
    repository: Repository,
    assistantId: String,
    section: AssistantSettingsSection,
    onSaved: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The unedited assistant. Save compares against it and skips the write when nothing changed.
    val original = remember(assistantId) { assistantOf(repository, assistantId) }
    var agent by remember(assistantId) { mutableStateOf(original) }
    var model by remember(assistantId) {
        // When no model config is stored, the form starts from the app-wide provider and model
        // with useCloudModel off and the last field empty.
        mutableStateOf(repository.getAssistantModelConfig(assistantId) ?: AssistantModelConfig(false, repository.getServiceProvider(), repository.getSelectedModelName(), ""))
    }
    var defaultBases by remember(assistantId) { mutableStateOf(repository.getAssistantDefaultKbSelection(assistantId)) }
    // Empty until the effect below has loaded the knowledge bases, so the Knowledge section may
    // first show no checkboxes.
    var bases by remember { mutableStateOf(emptyList<KnowledgeBaseDto>()) }
    LaunchedEffect(Unit) { bases = repository.listKnowledgeBases() }
    Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        when (section) {
            AssistantSettingsSection.Prompt -> {
                OutlinedTextField(agent.name, { agent = agent.copy(name = it) }, label = { Text(stringResource(R.string.assistant_name)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(agent.emoji, { agent = agent.copy(emoji = it) }, label = { Text(stringResource(R.string.emoji_picker_title)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(
                    agent.systemPrompt, { agent = agent.copy(systemPrompt = it) },
                    label = { Text(stringResource(R.string.assistant_prompt_label)) },
                    placeholder = { Text(stringResource(R.string.assistant_prompt_hint)) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            AssistantSettingsSection.Model -> {
                // The switch is on when useCloudModel is off, and toggling it stores the inverse.
                // Turning it off reveals the provider and model fields.
                SwitchRow(stringResource(R.string.assistant_default_model), !model.useCloudModel) { model = model.copy(useCloudModel = !it) }
                if (model.useCloudModel) {
                    OutlinedTextField(model.serviceProvider, { model = model.copy(serviceProvider = it) }, label = { Text(stringResource(R.string.assistant_model_type)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(model.selectedModelName, { model = model.copy(selectedModelName = it) }, label = { Text(stringResource(R.string.assistant_model_identifier)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
            }
            AssistantSettingsSection.Knowledge -> {
                // Only "off" counts as disabled. Turning the switch back on stores an empty
                // string, not whatever value was there before.
                SwitchRow(stringResource(R.string.assistant_knowledge_settings_subtitle), agent.knowledgeRecognition != "off") {
                    agent = agent.copy(knowledgeRecognition = if (it) "" else "off")
                }
                bases.forEach { base ->
                    val checked = base.id in defaultBases
                    // The row and its checkbox both add or remove the base's id from defaultBases.
                    Row(Modifier.fillMaxWidth().clickable { defaultBases = if (checked) defaultBases - base.id else defaultBases + base.id }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked, { defaultBases = if (checked) defaultBases - base.id else defaultBases + base.id })
                        Text(base.name)
                    }
                }
            }
            AssistantSettingsSection.Mcp -> {
                // This section edits the web-search switch as well as the allowed tools.
                SwitchRow(stringResource(R.string.chat_web_search_enable), agent.enableWebSearch) { agent = agent.copy(enableWebSearch = it) }
                OutlinedTextField(
                    agent.allowedTools.joinToString(", "),
                    { text -> agent = agent.copy(allowedTools = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()) },
                    label = { Text(stringResource(R.string.assistant_tool_call_function)) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            AssistantSettingsSection.Memory -> SwitchRow(stringResource(R.string.assistant_global_memory_subtitle), agent.enableMemory) { agent = agent.copy(enableMemory = it) }
            // CommonPhrases has nothing to edit, and saving it leaves the assistant unchanged.
            AssistantSettingsSection.CommonPhrases -> Text(stringResource(R.string.assistant_no_common_phrases))
        }
        // The assistant is written only if it changed. The model config is saved only from the
        // Model section and the knowledge selection only from Knowledge, so each section's confirm
        // affects just its own data.
        Button(
            onClick = {
                if (agent != original) repository.saveAssistant(agent)
                if (section == AssistantSettingsSection.Model) repository.saveAssistantModelConfig(assistantId, model)
                if (section == AssistantSettingsSection.Knowledge) repository.setAssistantDefaultKbSelection(assistantId, defaultBases)
                onSaved()
            },
            content = Parts.confirmThisButtonText
        )
    }
}

/** The rest of an assistant's request settings: its reasoning effort. */
@Composable
internal fun AssistantAdvancedContent(repository: Repository, assistantId: String, modifier: Modifier = Modifier) {
    // Each tap copies the chosen effort into agent and saves it at once. null means the assistant
    // sets no effort of its own and is shown with the chat_none label.
    var agent by remember(assistantId) { mutableStateOf(assistantOf(repository, assistantId)) }
    Column(modifier.padding(16.dp)) {
        Text(stringResource(R.string.assistant_output_and_tools), style = MaterialTheme.typography.titleSmall)
        listOf(null, "low", "medium", "high").forEach { effort ->
            Row(
                Modifier.fillMaxWidth().clickable { agent = agent.copy(reasoningEffort = effort); repository.saveAssistant(agent) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onClick is null so that taps are handled by the row's clickable.
                RadioButton(selected = agent.reasoningEffort == effort, onClick = null)
                Text(effort ?: stringResource(R.string.chat_none))
            }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping the row passes the inverted value, and the Switch passes its new value itself, so
    // both report the same change.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** A settings page of an assistant with its top bar. */
@Composable
internal fun AssistantPage(title: @Composable () -> Unit, backIcon: @Composable () -> Unit, onBack: () -> Unit, content: @Composable (Modifier) -> Unit) {
    // Passes the padded, full-size modifier into content so the page fills the space under the top
    // bar.
    Scaffold(topBar = { TopAppBar(title = title, navigationIcon = { IconButton(onClick = onBack, content = backIcon) }) }) { padding ->
        content(Modifier.padding(padding).fillMaxSize())
    }
}

/**
 * The current assistant's settings inside the settings pages: its home, and from there its
 * sections and the advanced page.
 */
@Composable
fun AssistantSettingsScreen(
    modifier: Modifier,
    repository: Repository,
    currentAssistantId: String,
    onSwitchAssistant: () -> Unit,
    onOpenMcp: () -> Unit,
    onOpenMemory: () -> Unit
) {
    // The open section, or null for the home page.
    var section by remember { mutableStateOf<AssistantSettingsSection?>(null) }
    var advanced by remember { mutableStateOf(false) }
    Column(modifier) {
        // Copied into a local val so that the non-null check below smart-casts it.
        val open = section
        // advanced wins over an open section. With neither, the home page is shown, and deleting
        // an assistant there calls onSwitchAssistant.
        when {
            advanced -> {
                TextButton(onClick = { advanced = false }, content = { Parts.advancedBackIcon() })
                AssistantAdvancedContent(repository, currentAssistantId)
            }
            open != null -> {
                TextButton(onClick = { section = null }, content = { Parts.sectionBackIcon() })
                // Confirming a section clears it, which returns to the home page.
                AssistantSectionContent(repository, currentAssistantId, open, onSaved = { section = null })
                // The MCP and Memory sections also link to the app-wide MCP and memory pages.
                if (open == AssistantSettingsSection.Mcp) TextButton(onClick = onOpenMcp) { Text(stringResource(R.string.assistant_mcp_settings_subtitle)) }
                if (open == AssistantSettingsSection.Memory) TextButton(onClick = onOpenMemory) { Text(stringResource(R.string.assistant_global_memory)) }
            }
            else -> AssistantSettingsHomeContent(repository, currentAssistantId, { section = it }, { advanced = true }, onDeleted = onSwitchAssistant)
        }
    }
}
