/*
 * Compose screens for knowledge bases: a list, a create form, a detail page for one base's items,
 * an edit page and a search page. The detail screen keeps its state in remembered MutableStates
 * and passes those states to action functions, which write results back so that recomposition
 * shows them. Clicks launch work in scopes created with Dispatchers.Main. Dialogs are driven by
 * nullable states: each shows while its state is non-null and closes when the state is set back to
 * null. The repository's index jobs are collected as state, feeding both the progress line and
 * each row's busy flag.
 */
package com.lanrania.aispace.screens.knowledge

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.google.gson.Gson
import com.lanrania.aispace.R
import com.lanrania.aispace.components.model.ModelRequirementDialog
import com.lanrania.aispace.components.model.ModelRequirementIssue
import com.lanrania.aispace.data.KnowledgeBaseDto
import com.lanrania.aispace.data.KnowledgeCategory
import com.lanrania.aispace.data.KnowledgeSearchHit
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.screens.knowledge.ComposableSingletons.KnowledgeBaseScreenKt as Labels
import com.lanrania.aispace.ui.theme.AppDimens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The tab row reads this map with getValue, which throws for a missing key, so every
 * KnowledgeCategory needs an entry here.
 */
private val categoryLabels = mapOf(
    KnowledgeCategory.Files to R.string.knowledge_category_files,
    KnowledgeCategory.Notes to R.string.knowledge_category_notes,
    KnowledgeCategory.Urls to R.string.knowledge_category_urls,
    KnowledgeCategory.Websites to R.string.knowledge_category_websites,
    KnowledgeCategory.Folders to R.string.knowledge_category_folders
)

/** The knowledge bases; refreshKey changes whenever they may have changed. */
@Composable
internal fun KnowledgeBaseListScreen(
    repository: Repository,
    refreshKey: Any,
    onOpenDrawer: () -> Unit,
    onCreate: () -> Unit,
    onOpen: (KnowledgeBaseDto) -> Unit
) {
    // null means the bases are still loading, which is different from having no bases at all.
    var bases by remember { mutableStateOf<List<KnowledgeBaseDto>?>(null) }
    // The effect runs again whenever refreshKey changes, and each run reloads the whole list.
    LaunchedEffect(refreshKey) { bases = repository.listKnowledgeBases() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = Labels.knowledgeTitle,
                navigationIcon = { IconButton(onClick = onOpenDrawer, content = Labels.openDrawerIcon) }
            )
        },
        floatingActionButton = { ExtendedFloatingActionButton(onClick = onCreate, content = Labels.createButtonContent) }
    ) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(AppDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(AppDimens.cardSpacing)
        ) {
            item { Text(stringResource(R.string.knowledge_my_bases), style = MaterialTheme.typography.titleMedium) }
            val list = bases
            if (list == null) {
                item { Text(stringResource(R.string.knowledge_loading)) }
            } else {
                // Rows are keyed by base id, so they keep their identity across reloads.
                items(list.size, key = { list[it].id }) { index ->
                    val base = list[index]
                    Card(Modifier.fillMaxWidth().clickable { onOpen(base) }) {
                        Column(Modifier.padding(AppDimens.cardPadding)) {
                            Text(base.name, style = MaterialTheme.typography.titleMedium)
                            Text(base.description, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(stringResource(R.string.knowledge_stat, base.itemCount), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}

/** A new knowledge base: name, description (blank takes the default) and embedding model. */
@Composable
internal fun KnowledgeBaseCreateScreen(repository: Repository, onBack: () -> Unit, onCreated: (KnowledgeBaseDto) -> Unit) {
    val context = LocalContext.current
    // Launched work starts on the main thread, where the toasts and callbacks it may trigger
    // belong.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    var name by remember { mutableStateOf("") }
    // description and modelRef are MutableStates rather than delegated vars because
    // submitNewKnowledgeBase receives the states themselves.
    val description = remember { mutableStateOf("") }
    // The choice starts from the default embedding model in the knowledge settings.
    val modelRef = remember { mutableStateOf(repository.knowledgeSettings.embeddingModelRef) }
    // With no key, the list is built once per entry into this screen, so refs added while the
    // screen is open do not appear.
    val options = remember {
        // Each label splits the ref at its first '/': "prov/model-a" shows as "prov · model-a". A
        // ref with no '/' shows whole on both sides, as "abc · abc".
        repository.listEmbeddingModelRefs().map { EmbeddingOption(it.substringBefore('/') + " · " + it.substringAfter('/'), it) }
    }
    var modelMenu by remember { mutableStateOf(false) }
    Scaffold(
        topBar = { TopAppBar(title = Labels.createSemiBoldText, navigationIcon = { IconButton(onClick = onBack, content = Labels.backIcon) }) }
    ) { padding ->
        Column(
            Modifier.padding(padding).padding(AppDimens.screenPadding).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(AppDimens.spacingM)
        ) {
            OutlinedTextField(name, { name = it }, label = Labels.nameText, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(
                description.value, { description.value = it }, label = Labels.descriptionText,
                placeholder = { Text(stringResource(R.string.knowledge_new_description_default)) }, modifier = Modifier.fillMaxWidth()
            )
            Text(stringResource(R.string.knowledge_embedding_model), style = MaterialTheme.typography.titleSmall)
            Box {
                OutlinedButton(onClick = { modelMenu = true }) {
                    // A current ref that matches no option shows as unselected, even when it is
                    // not blank, and would still pass the check on submit.
                    Text(options.firstOrNull { it.ref == modelRef.value }?.label ?: stringResource(R.string.knowledge_unselected))
                }
                DropdownMenu(expanded = modelMenu, onDismissRequest = { modelMenu = false }) {
                    options.forEach { option ->
                        DropdownMenuItem(text = { Text(option.label) }, onClick = { modelRef.value = option.ref; modelMenu = false })
                    }
                }
            }
            Text(stringResource(R.string.knowledge_embedding_hint), style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(AppDimens.spacingS)) {
                TextButton(onClick = onBack, content = Labels.createCancelText)
                Button(
                    onClick = {
                        when {
                            // The checks run in order, name before model. Only when both are
                            // non-blank is the base submitted, with its name trimmed.
                            name.isBlank() -> Toast.makeText(context, R.string.knowledge_error_missing_name, Toast.LENGTH_SHORT).show()
                            modelRef.value.isBlank() -> Toast.makeText(context, R.string.knowledge_error_missing_model, Toast.LENGTH_SHORT).show()
                            else -> scope.launch { submitNewKnowledgeBase(repository, name.trim(), onCreated, description, context, modelRef) }
                        }
                    },
                    content = Labels.createActionText
                )
            }
        }
    }
}

/** Which add dialog is open on a knowledge base page. */
private enum class AddDialog { Note, Url, Crawl, Folder }

/**
 * A knowledge base's items by category: adding files, notes, URLs, crawled sites and folders,
 * each item's actions (download, index again, delete), and a selection for batch actions.
 */
@Composable
internal fun KnowledgeBaseDetailScreen(
    repository: Repository,
    knowledgeBase: KnowledgeBaseDto,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenSearch: () -> Unit
) {
    val context = LocalContext.current
    // Its work shows toasts and sets the page's state after each IO step: on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val gson = remember { Gson() }
    // The page keeps its own copy of the base, so the fresh read below can replace it without the
    // caller's argument changing.
    val kb = remember { mutableStateOf(knowledgeBase) }
    val selectedCategory = remember { mutableStateOf(KnowledgeCategory.Files) }
    val items = remember { mutableStateOf(emptyList<KnowledgeItem>()) }
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    // Leaving selection mode through the close button also clears selectedIds.
    var selectionMode by remember { mutableStateOf(false) }
    val actionTargetItem = remember { mutableStateOf<KnowledgeItem?>(null) }
    val deleteRequest = remember { mutableStateOf<KnowledgeDeleteRequest?>(null) }
    val isIndexing = remember { mutableStateOf(false) }
    // The label starts as the generic indexing text, and the actions set it back to that text when
    // their work ends.
    val indexingLabel = remember { mutableStateOf(context.getString(R.string.knowledge_indexing)) }
    val batchStatusText = remember { mutableStateOf<String?>(null) }
    val fileNameConflict = remember { mutableStateOf<FileNameConflict?>(null) }
    val modelRequirementIssue = remember { mutableStateOf<ModelRequirementIssue?>(null) }
    val jobs = repository.knowledgeIndexJobs.collectAsState()
    var dialog by remember { mutableStateOf<AddDialog?>(null) }
    // OpenMultipleDocuments hands back every chosen URI, or an empty list when the picker is
    // cancelled.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        scope.launch {
            importPickedFiles(uris, repository, context, kb, selectedCategory, items, isIndexing, batchStatusText, fileNameConflict, gson, indexingLabel)
        }
    }

    // The base is read once more from the repository, so later work uses the stored version. If no
    // base has this id, the passed copy stays.
    LaunchedEffect(Unit) { repository.listKnowledgeBases().firstOrNull { it.id == knowledgeBase.id }?.let { kb.value = it } }
    // Items are reloaded whenever the selected tab changes, since the category is the effect's
    // key.
    LaunchedEffect(selectedCategory.value) { items.value = loadItems(repository, kb.value.id, selectedCategory.value) }
    // The selected items are recomputed on every recomposition from the current tab's list.
    // Selected ids from another tab are left out of the batch actions, though the title count
    // still includes them.
    val selectedItems = items.value.filter { it.id in selectedIds.value }
    // The wrapper runs an add action only when the model check passes; otherwise the check sets
    // modelRequirementIssue and the requirement dialog opens instead.
    val ifModelReady: (() -> Unit) -> Unit = { action -> if (ensureKnowledgeModelReady(repository, kb, modelRequirementIssue)) action() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (selectionMode) stringResource(R.string.knowledge_selected_count, selectedIds.value.size) else kb.value.name,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                },
                navigationIcon = { IconButton(onClick = onBack, content = Labels.backToListIcon) },
                actions = {
                    if (selectionMode) {
                        // Select all replaces the selection with the ids of the current tab only.
                        IconButton(onClick = { selectedIds.value = items.value.map { it.id }.toSet() }, content = Labels.selectAllIcon)
                        // The click captures selectedItems from the composition in which it was
                        // made.
                        IconButton(onClick = { scope.launch { downloadKnowledgeTargetsAction(selectedItems, context, selectedIds) } }, content = Labels.batchDownloadIcon)
                        IconButton(onClick = {
                            scope.launch {
                                reindexKnowledgeTargetsAction(
                                    selectedItems, context, repository, kb, modelRequirementIssue, jobs, isIndexing,
                                    batchStatusText, indexingLabel, selectedIds, selectedCategory, items
                                )
                            }
                        }, content = Labels.batchReindexIcon)
                        // This only opens the confirmation dialog; nothing is deleted until the
                        // user confirms below.
                        IconButton(onClick = { deleteRequest.value = KnowledgeDeleteRequest(selectedItems) }, content = Labels.deleteActionIcon)
                        IconButton(onClick = { selectionMode = false; selectedIds.value = emptySet() }) {
                            Icon(Icons.Outlined.Close, stringResource(R.string.action_clear_selection))
                        }
                    } else {
                        IconButton(onClick = onOpenSearch, content = Labels.searchIcon)
                        IconButton(onClick = onOpenSettings, content = Labels.settingsIcon)
                        IconButton(onClick = { selectionMode = true }) {
                            Icon(Icons.Outlined.Checklist, stringResource(R.string.knowledge_enter_selection_mode))
                        }
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The tab index is the enum ordinal, which matches the order of
            // KnowledgeCategory.entries used to build the tabs.
            ScrollableTabRow(selectedTabIndex = selectedCategory.value.ordinal, edgePadding = AppDimens.spacingS) {
                KnowledgeCategory.entries.forEach { category ->
                    Tab(
                        selected = selectedCategory.value == category,
                        onClick = { selectedCategory.value = category },
                        text = { Text(stringResource(categoryLabels.getValue(category))) }
                    )
                }
            }
            LazyRow(contentPadding = PaddingValues(horizontal = AppDimens.spacingS), horizontalArrangement = Arrangement.spacedBy(AppDimens.spacingS)) {
                // New folder is the only add action not gated by ifModelReady.
                val actions = listOf(
                    R.string.knowledge_add_file to { ifModelReady { filePicker.launch(arrayOf("*/*")) } },
                    R.string.knowledge_add_note to { ifModelReady { dialog = AddDialog.Note } },
                    R.string.knowledge_add_url to { ifModelReady { dialog = AddDialog.Url } },
                    R.string.knowledge_crawl_site to { ifModelReady { dialog = AddDialog.Crawl } },
                    R.string.knowledge_new_folder to { dialog = AddDialog.Folder }
                )
                items(actions.size) { index ->
                    AssistChip(onClick = actions[index].second, label = { Text(stringResource(actions[index].first)) }, enabled = !isIndexing.value)
                }
            }
            // The progress line shows during local work or while the repository has any job.
            // listOfNotNull drops the batch status when it is null.
            if (isIndexing.value || jobs.value.isNotEmpty()) {
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = AppDimens.screenPadding))
                Text(
                    listOfNotNull(indexingLabel.value, batchStatusText.value, stringResource(R.string.knowledge_task_center_inline, jobs.value.size)).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = AppDimens.screenPadding)
                )
            }
            val list = items.value
            val itemKey = ItemKeyAt({ (it as KnowledgeItem).id }, list)
            val contentType = ItemContentTypeAt(NullKey, list)
            LazyColumn(
                contentPadding = PaddingValues(AppDimens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(AppDimens.spacingS),
                modifier = Modifier.fillMaxSize()
            ) {
                items(list.size, key = { itemKey(it)!! }, contentType = { contentType(it) }) { index ->
                    val item = list[index]
                    Card(Modifier.fillMaxWidth().clickable(onClick = KnowledgeItemClickAction(selectionMode, item, selectedIds, actionTargetItem))) {
                        // A row counts as busy when any running job names its item.
                        KnowledgeItemRowContent(
                            selectionMode, item.id in selectedIds.value, item, repository, scope, jobs, context,
                            jobs.value.any { it.itemId == item.id }, selectedIds, kb, modelRequirementIssue, isIndexing,
                            batchStatusText, indexingLabel, selectedCategory, items
                        )(this)
                    }
                }
            }
        }
    }

    // Each choice in the item actions dialog first sets actionTargetItem to null, so the dialog
    // closes before the work starts.
    actionTargetItem.value?.let { item ->
        AlertDialog(
            onDismissRequest = { actionTargetItem.value = null },
            title = { Text(stringResource(R.string.knowledge_item_actions_title)) },
            text = {
                Column {
                    Text(item.title, style = MaterialTheme.typography.titleSmall)
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.action_download)) },
                        leadingContent = Labels.downloadIcon,
                        modifier = Modifier.clickable { actionTargetItem.value = null; scope.launch { downloadKnowledgeItemAction(item, context, selectedIds) } }
                    )
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.knowledge_retry_index)) },
                        leadingContent = Labels.refreshIcon,
                        modifier = Modifier.clickable {
                            actionTargetItem.value = null
                            scope.launch {
                                reindexKnowledgeItemAction(
                                    item, context, repository, kb, modelRequirementIssue, jobs, isIndexing,
                                    batchStatusText, indexingLabel, selectedIds, selectedCategory, items
                                )
                            }
                        }
                    )
                    // Delete opens the same confirmation as a batch delete, with a single-item
                    // list.
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.action_delete), color = MaterialTheme.colorScheme.error) },
                        leadingContent = Labels.deleteErrorIcon,
                        modifier = Modifier.clickable { actionTargetItem.value = null; deleteRequest.value = KnowledgeDeleteRequest(listOf(item)) }
                    )
                }
            },
            confirmButton = { TextButton(onClick = { actionTargetItem.value = null }, content = Labels.itemActionsCancelText) }
        )
    }

    // The confirm lambda clears the request before launching the delete, so the dialog closes at
    // once.
    deleteRequest.value?.let { request ->
        val confirm: () -> Unit = {
            deleteRequest.value = null
            scope.launch { deleteKnowledgeItemsAction(request.items, repository, selectedIds, kb, selectedCategory, items) }
        }
        // A single item is named in the message; a batch shows only its count.
        if (request.items.size == 1) {
            AlertDialog(
                onDismissRequest = { deleteRequest.value = null },
                title = Labels.itemDeleteTitleText,
                text = { Text(stringResource(R.string.knowledge_item_delete_message, request.items.single().title)) },
                confirmButton = { TextButton(onClick = confirm, content = Labels.deleteItemButtonText) },
                dismissButton = { TextButton(onClick = { deleteRequest.value = null }, content = Labels.deleteItemsCancelText) }
            )
        } else {
            AlertDialog(
                onDismissRequest = { deleteRequest.value = null },
                title = Labels.deleteItemsTitleText,
                text = { Text(stringResource(R.string.knowledge_batch_delete_message, request.items.size)) },
                confirmButton = { TextButton(onClick = confirm, content = Labels.deleteItemsButtonText) },
                dismissButton = { TextButton(onClick = { deleteRequest.value = null }, content = Labels.deleteItemsCancelText) }
            )
        }
    }

    // Overwrite passes the clashing item's id and keep both passes null. Dismissing the dialog
    // only clears the conflict, so the remaining files of the batch are not imported.
    fileNameConflict.value?.let { conflict ->
        val continueImport: (String?) -> Unit = { overwriteId ->
            fileNameConflict.value = null
            scope.launch {
                // Both branches receive conflict.remaining, which lets the rest of the batch
                // continue.
                if (overwriteId != null) {
                    importPendingFileOverwriting(
                        conflict.incoming, overwriteId, repository, context, conflict.remaining, isIndexing, gson,
                        indexingLabel, kb, selectedCategory, items, batchStatusText, fileNameConflict
                    )
                } else {
                    importPendingFile(
                        conflict.incoming, repository, context, conflict.remaining, isIndexing, gson,
                        indexingLabel, kb, selectedCategory, items, batchStatusText, fileNameConflict
                    )
                }
            }
        }
        AlertDialog(
            onDismissRequest = { fileNameConflict.value = null },
            title = Labels.overwriteTitleText,
            text = { Text(stringResource(R.string.knowledge_overwrite_message, conflict.existingTitle)) },
            confirmButton = { TextButton(onClick = { continueImport(conflict.existingItemId) }, content = Labels.overwriteConfirmText) },
            dismissButton = { TextButton(onClick = { continueImport(null) }, content = Labels.keepBothText) }
        )
    }

    // Dismissing the requirement dialog clears the issue.
    modelRequirementIssue.value?.let { ModelRequirementDialog(it) { modelRequirementIssue.value = null } }

    // Each branch remembers its field states inside itself. They are forgotten when dialog becomes
    // null, so a reopened dialog starts empty.
    when (dialog) {
        AddDialog.Note -> {
            val title = remember { mutableStateOf("") }
            val body = remember { mutableStateOf("") }
            InputDialog(Labels.newNoteText, listOf(Labels.noteTitleText to title, Labels.noteContentText to body), Labels.noteSaveText, Labels.noteCancelText, { dialog = null }) {
                // A blank title falls back to the untitled-note string. The body is stored as JSON
                // under "content", the same field noteContent reads when downloading.
                val noteTitle = title.value.trim().ifBlank { context.getString(R.string.knowledge_untitled_note) }
                scope.launch {
                    indexNewNote(context, noteTitle, repository, gson.toJson(mapOf("content" to body.value)), isIndexing, indexingLabel, kb, selectedCategory, items)
                }
            }
        }
        AddDialog.Url -> {
            val url = remember { mutableStateOf("") }
            InputDialog(Labels.addUrlText, listOf(Labels.urlText to url), Labels.urlSaveText, Labels.urlCancelText, { dialog = null }) {
                // URL items are stored with an empty JSON object as their metadata; the URL is
                // only trimmed before it is passed on.
                scope.launch { addAndIndexUrlItem(context, url.value.trim(), repository, "{}", isIndexing, indexingLabel, kb, selectedCategory, items) }
            }
        }
        AddDialog.Crawl -> {
            val url = remember { mutableStateOf("") }
            InputDialog(Labels.crawlSiteText, listOf(Labels.crawlUrlText to url), Labels.crawlButtonText, Labels.crawlCancelText, { dialog = null }) {
                scope.launch { crawlAndIndexWebsite(context, url.value.trim(), repository, isIndexing, indexingLabel, kb, selectedCategory, items) }
            }
        }
        AddDialog.Folder -> {
            val name = remember { mutableStateOf("") }
            InputDialog(Labels.newFolderText, listOf(Labels.folderNameText to name), Labels.folderSaveText, Labels.folderCancelText, { dialog = null }) {
                // A blank folder name falls back to the untitled-folder string.
                val folder = name.value.trim().ifBlank { context.getString(R.string.knowledge_untitled_folder) }
                scope.launch { createFolderAndReload(repository, folder, kb, selectedCategory, items) }
            }
        }
        null -> Unit
    }
}

/** A dialog of labelled text fields; confirming closes it and runs onConfirm. */
@Composable
private fun InputDialog(
    title: @Composable () -> Unit,
    fields: List<Pair<@Composable () -> Unit, MutableState<String>>>,
    confirmText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    dismissText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AppDimens.spacingS)) {
                // Each field writes straight into its caller's MutableState, which is how the
                // caller reads the values in onConfirm.
                fields.forEach { (label, value) -> OutlinedTextField(value.value, { value.value = it }, label = label, modifier = Modifier.fillMaxWidth()) }
            }
        },
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }, content = confirmText) },
        dismissButton = { TextButton(onClick = onDismiss, content = dismissText) }
    )
}

/** One knowledge base's name and description, saved or the base deleted after confirming. */
@Composable
internal fun KnowledgeBaseEditScreen(repository: Repository, kbId: String, onBack: () -> Unit, onDeleted: () -> Unit) {
    val scope = rememberCoroutineScope { Dispatchers.Main }
    var base by remember { mutableStateOf<KnowledgeBaseDto?>(null) }
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    // The base is loaded once per kbId. The fields stay empty until it arrives, and stay empty if
    // no base has that id.
    LaunchedEffect(kbId) {
        base = repository.listKnowledgeBases().firstOrNull { it.id == kbId }
        name = base?.name.orEmpty()
        description = base?.description.orEmpty()
    }
    Scaffold(
        topBar = { TopAppBar(title = Labels.settingsSemiBoldText, navigationIcon = { IconButton(onClick = onBack, content = Labels.settingsBackIcon) }) }
    ) { padding ->
        Column(Modifier.padding(padding).padding(AppDimens.screenPadding), verticalArrangement = Arrangement.spacedBy(AppDimens.spacingM)) {
            Text(stringResource(R.string.knowledge_basic_info), style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(name, { name = it }, label = Labels.settingsNameText, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(description, { description = it }, label = Labels.settingsDescriptionText, modifier = Modifier.fillMaxWidth())
            base?.let { Text(stringResource(R.string.knowledge_vector_model, it.embeddingModelRef), style = MaterialTheme.typography.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(AppDimens.spacingS)) {
                TextButton(onClick = onBack, content = Labels.settingsCancelText)
                Button(
                    onClick = { scope.launch { repository.updateKnowledgeBase(kbId, name.trim().ifBlank { base?.name.orEmpty() }, description.trim()); onBack() } },
                    content = Labels.saveButtonText
                )
            }
            TextButton(onClick = { confirmDelete = true }, content = Labels.deleteTitleErrorButtonText)
        }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            icon = Labels.deleteTitleIcon,
            title = Labels.deleteTitleText,
            text = { Text(stringResource(R.string.knowledge_delete_message, base?.name.orEmpty())) },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; scope.launch { repository.deleteKnowledgeBase(kbId); onDeleted() } }, content = Labels.deleteButtonText)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = Labels.cancelButtonText) }
        )
    }
}

/** Searches one knowledge base: its passages closest to the query, best first. */
@Composable
internal fun KnowledgeBaseSearchScreen(repository: Repository, kbId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf(emptyList<KnowledgeSearchHit>()) }
    val search = {
        scope.launch {
            // A failure shows its message in a toast and empties the results rather than keeping
            // the old hits.
            hits = runCatching { repository.searchKnowledge(listOf(kbId), query.trim()) }
                .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
                .getOrDefault(emptyList())
        }
    }
    Scaffold(
        topBar = { TopAppBar(title = Labels.searchSemiBoldText, navigationIcon = { IconButton(onClick = onBack, content = Labels.searchBackIcon) }) }
    ) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(AppDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(AppDimens.spacingS)
        ) {
            item {
                OutlinedTextField(
                    query, { query = it },
                    placeholder = { Text(stringResource(R.string.knowledge_search_item_hint)) },
                    trailingIcon = { IconButton(onClick = { if (query.isNotBlank()) search() }, content = Labels.searchIcon) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Hits are shown in the order the repository returns them.
            items(hits.size) { index ->
                val hit = hits[index]
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(AppDimens.cardPadding)) {
                        Text(hit.itemTitle, style = MaterialTheme.typography.titleSmall)
                        Text(hit.text, style = MaterialTheme.typography.bodySmall)
                        // The score has two decimals, for example 0.8734 shows as 0.87, and the
                        // decimal mark follows the default locale.
                        Text("%.2f".format(hit.score), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}
