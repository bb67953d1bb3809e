/*
 * Builds the translation page: source text, source and target language pickers, a reasoning
 * switch, tabs for source and result, and a Start button that hands the resolved languages and the
 * page's state holders to runTranslation. Several state holders are passed whole to runTranslation
 * and startNewConversation rather than as values. When the drawer selects a conversation, the page
 * reloads that conversation's last user message as the source and the reply after it as the
 * result. LanguagePicker lists the built-in and custom languages and lets the user add a custom
 * one, which is saved through the repository and selected at once.
 */
package com.lanrania.aispace.screens.translate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lanrania.aispace.R
import com.lanrania.aispace.data.Repository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The translation page: source text and languages, Start, and the result filling in as it
 * streams; a translation conversation chosen in the drawer shows its last source and result.
 */
@Composable
internal fun TranslationScreen(
    repository: Repository,
    currentConversationId: String?,
    onCurrentConversationChange: (String) -> Unit,
    onOpenDrawer: () -> Unit
) {
    val context = LocalContext.current
    // Its work shows toasts and sets the page's state after each IO step: on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // These five are kept as MutableState objects rather than delegated, because they are handed
    // on as holders to runTranslation or startNewConversation.
    val sourceText = remember { mutableStateOf("") }
    val translatedText = remember { mutableStateOf("") }
    val isTranslating = remember { mutableStateOf(false) }
    val activePanel = remember { mutableStateOf(TranslationPanel.Source) }
    // This is read from the device locale once, on first composition; a later locale change
    // doesn't update it.
    val defaultLanguage = remember { TranslationLanguage.default() }
    val sourceLang = remember { mutableStateOf(TranslationLanguage.AutoDetect) }
    var targetLang by remember { mutableStateOf(TranslationLanguage.AutoTarget) }
    // Both start from the repository. The switch and addLanguage below write to the repository
    // before updating these values.
    var reasoningEnabled by remember { mutableStateOf(repository.translationReasoningEnabled) }
    var customLanguages by remember { mutableStateOf(repository.getCustomTranslationLanguages()) }

    LaunchedEffect(currentConversationId) {
        // This runs again whenever the selected conversation changes. With no conversation
        // selected, or while a translation is running, the fields keep their contents.
        if (currentConversationId == null || isTranslating.value) return@LaunchedEffect
        val messages = repository.getMessagesAsync(currentConversationId, TRANSLATION_ASSISTANT_ID)
        // Example: for messages [user A, reply B, user C], lastSource is 2, so the source becomes
        // C and the result is empty because nothing follows C. With no user message, lastSource is
        // −1, so the source is empty and the result is the last reply overall.
        val lastSource = messages.indexOfLast { it.isUser }
        sourceText.value = messages.getOrNull(lastSource)?.text.orEmpty()
        translatedText.value = messages.drop(lastSource + 1).lastOrNull { !it.isUser }?.text.orEmpty()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.translation_title)) },
                navigationIcon = {
                    IconButton(onClick = onOpenDrawer) {
                        Icon(Icons.Outlined.Menu, contentDescription = stringResource(R.string.cd_open_drawer))
                    }
                },
                actions = {
                    IconButton(onClick = {
                        scope.launch {
                            startNewConversation(
                                repository, TRANSLATION_ASSISTANT_ID, context, onCurrentConversationChange,
                                sourceText, translatedText, activePanel
                            )
                        }
                    }) {
                        Icon(Icons.Outlined.Add, contentDescription = stringResource(R.string.translation_new))
                    }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Built-in languages come first, then custom ones wrapped with custom(name). Because
            // TranslationLanguage is a data class, a rebuilt custom language still equals the one
            // already selected.
            val languages = TranslationLanguage.builtIn + customLanguages.map { TranslationLanguage.custom(it) }
            // Saves the name, reloads the list so both pickers show it, and returns the language
            // for the caller to select.
            val addLanguage: (String) -> TranslationLanguage = { name ->
                repository.addCustomTranslationLanguage(name)
                customLanguages = repository.getCustomTranslationLanguages()
                TranslationLanguage.custom(name)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The source list starts with AutoDetect and the target list with AutoTarget, so
                // each auto entry can only be picked on its own side.
                LanguagePicker(
                    stringResource(R.string.translation_pick_source), sourceLang.value,
                    listOf(TranslationLanguage.AutoDetect) + languages, addLanguage, Modifier.weight(1f)
                ) { sourceLang.value = it }
                // also reads targetLang before its block runs, so the source gets the old target
                // and the target gets the old source. Swapping is disabled while either side is
                // auto, since that would put AutoDetect into the target or AutoTarget into the
                // source.
                IconButton(
                    onClick = { sourceLang.value = targetLang.also { targetLang = sourceLang.value } },
                    enabled = sourceLang.value != TranslationLanguage.AutoDetect && targetLang != TranslationLanguage.AutoTarget
                ) {
                    Icon(Icons.Outlined.SwapHoriz, contentDescription = stringResource(R.string.translation_swap_languages))
                }
                LanguagePicker(
                    stringResource(R.string.translation_pick_target), targetLang,
                    listOf(TranslationLanguage.AutoTarget) + languages, addLanguage, Modifier.weight(1f)
                ) { targetLang = it }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.settings_translation_reasoning), Modifier.weight(1f))
                Switch(checked = reasoningEnabled, onCheckedChange = {
                    repository.translationReasoningEnabled = it
                    reasoningEnabled = it
                })
            }
            // selectedTabIndex is the panel's ordinal, so these tabs must stay in
            // TranslationPanel's declaration order.
            TabRow(selectedTabIndex = activePanel.value.ordinal) {
                Tab(activePanel.value == TranslationPanel.Source, { activePanel.value = TranslationPanel.Source }, text = { Text(stringResource(R.string.translation_source)) })
                Tab(activePanel.value == TranslationPanel.Result, { activePanel.value = TranslationPanel.Result }, text = { Text(stringResource(R.string.translation_result)) })
            }
            if (activePanel.value == TranslationPanel.Source) {
                OutlinedTextField(
                    value = sourceText.value,
                    onValueChange = { sourceText.value = it },
                    placeholder = { Text(stringResource(R.string.translation_source_hint)) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp)
                )
            } else {
                // The result shows the hint until text arrives, and it can be selected and copied.
                Box(Modifier.fillMaxWidth().heightIn(min = 160.dp)) {
                    SelectionContainer {
                        Text(
                            translatedText.value.ifEmpty { stringResource(R.string.translation_result_hint) },
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }
            }
            // Start switches to the Result tab before the run begins, so the result is in view
            // while it fills in.
            Button(
                onClick = {
                    activePanel.value = TranslationPanel.Result
                    scope.launch {
                        // The target is resolved at click time. For example, AutoDetect to
                        // AutoTarget with a Chinese default gives Chinese, and English to
                        // AutoTarget with an English default also gives Chinese, because the
                        // source already matches the default.
                        runTranslation(
                            repository, TRANSLATION_ASSISTANT_ID, currentConversationId, onCurrentConversationChange, context,
                            TranslationLanguage.resolveTarget(sourceLang.value, targetLang, defaultLanguage), defaultLanguage,
                            reasoningEnabled, isTranslating, translatedText, sourceText, sourceLang
                        )
                    }
                },
                enabled = !isTranslating.value && sourceText.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) {
                // isTranslating switches this label, and it also disables the button during a run
                // so a second Start can't overlap it.
                Text(stringResource(if (isTranslating.value) R.string.translation_translating else R.string.translation_start))
            }
            Spacer(Modifier.heightIn(min = 8.dp))
        }
    }
}

/** A language button opening the list of languages, ending with adding a custom one. */
@Composable
private fun LanguagePicker(
    label: String,
    selected: TranslationLanguage,
    options: List<TranslationLanguage>,
    onAddLanguage: (String) -> TranslationLanguage,
    modifier: Modifier,
    onSelect: (TranslationLanguage) -> Unit
) {
    val context = LocalContext.current
    var expanded by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    Box(modifier) {
        // The label serves only as the content description; the button's visible text is the
        // selected language's name.
        TextButton(onClick = { expanded = true }, modifier = Modifier.semantics { contentDescription = label }) {
            Text(selected.displayName(context))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { language ->
                DropdownMenuItem(text = { Text(language.displayName(context)) }, onClick = { onSelect(language); expanded = false })
            }
            // This is always the last entry. Choosing it closes the menu and opens the dialog
            // below.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.translation_custom_language)) },
                onClick = { expanded = false; adding = true }
            )
        }
    }
    if (adding) {
        // The name is remembered inside the if, so it is dropped when the dialog closes and each
        // opening starts empty.
        var name by remember { mutableStateOf("") }
        // Confirm trims the name, saves it through onAddLanguage and selects the returned language
        // in one step. It stays disabled while the name is blank.
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text(stringResource(R.string.translation_custom_language)) },
            text = {
                OutlinedTextField(name, { name = it }, placeholder = { Text(stringResource(R.string.translation_custom_language_hint)) }, singleLine = true)
            },
            confirmButton = {
                TextButton(onClick = { onSelect(onAddLanguage(name.trim())); adding = false }, enabled = name.isNotBlank()) {
                    Text(stringResource(R.string.translation_add_and_select))
                }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text(stringResource(R.string.action_cancel)) } }
        )
    }
}
