package com.lanrania.aispace.screens.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import com.lanrania.aispace.R
import com.lanrania.aispace.data.KnowledgeBaseDto
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.data.RuntimeMcpConfig
import com.lanrania.aispace.data.WebSearchPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** A status chip of the chat input: a tap opens its dialog, the cross turns it off. */
@Composable
internal fun SecondaryStatusChip(item: BottomInputSecondaryStatusItem) {
    AssistChip(
        onClick = item.onClick,
        label = { Text(item.label) },
        leadingIcon = { Icon(item.icon, null, Modifier.size(16.dp)) },
        trailingIcon = {
            IconButton(onClick = item.onClear, modifier = Modifier.size(20.dp)) {
                Icon(Icons.Outlined.Close, stringResource(R.string.action_clear), Modifier.size(14.dp))
            }
        }
    )
}

private enum class StatusDialog { Knowledge, WebSearch, Mcp }

/**
 * The conversation's knowledge bases, web search and MCP tools as chips over the input, each with
 * its dialog; web search and MCP show only once they are configured in the settings.
 */
@Composable
internal fun ChatStatusRow(repository: Repository, conversationId: String, assistantId: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val knowledgeBases = remember { mutableStateOf(emptyList<KnowledgeBaseDto>()) }
    var selection by remember(conversationId) { mutableStateOf(emptyList<String>()) }
    val assistant = remember(assistantId) { repository.getAssistantById(assistantId) }
    var webSearchOn by remember(conversationId) { mutableStateOf(repository.isConversationWebSearchOn(conversationId, assistant)) }
    var mcpOn by remember { mutableStateOf(repository.getRuntimeMcpConfig()?.enabled == true) }
    var dialog by remember { mutableStateOf<StatusDialog?>(null) }
    LaunchedEffect(conversationId) {
        loadKnowledgeBases(repository, knowledgeBases)
        selection = repository.getConversationKbSelection(conversationId)
    }
    val onOff = { on: Boolean -> context.getString(if (on) R.string.chat_status_web_search_simple_on else R.string.chat_status_web_search_simple_off) }
    val chosen = knowledgeBases.value.filter { it.id in selection }
    val items = buildList {
        add(
            BottomInputSecondaryStatusItem(
                key = "knowledge",
                label = when (chosen.size) {
                    0 -> context.getString(R.string.chat_status_knowledge_off)
                    1 -> context.getString(R.string.chat_status_knowledge_single, chosen.single().name)
                    else -> context.getString(R.string.chat_status_knowledge_count, chosen.size)
                },
                icon = Icons.Outlined.Storage,
                onClick = { dialog = StatusDialog.Knowledge },
                onClear = { scope.launch { clearConversationKbSelection(repository, conversationId); selection = emptyList() } }
            )
        )
        if (repository.resolveWebSearchPlan() != WebSearchPlan.Off) {
            add(
                BottomInputSecondaryStatusItem(
                    "web_search", context.getString(R.string.chat_status_web_search, onOff(webSearchOn)), Icons.Outlined.Language,
                    onClick = { dialog = StatusDialog.WebSearch },
                    onClear = { repository.setConversationWebSearch(conversationId, false); webSearchOn = false }
                )
            )
        }
        if (repository.mcpToolsEnabled && repository.getMcpServerUrls().isNotEmpty()) {
            add(
                BottomInputSecondaryStatusItem(
                    "mcp", context.getString(R.string.chat_status_mcp, onOff(mcpOn)), Icons.Outlined.Build,
                    onClick = { dialog = StatusDialog.Mcp },
                    onClear = { repository.setRuntimeMcpConfig(RuntimeMcpConfig(enabled = false)); mcpOn = false }
                )
            )
        }
    }
    val itemContent = SecondaryItemContent(items)
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(
            count = items.size,
            key = SecondaryKeyItems({ it.key }, items),
            contentType = SecondaryContentTypeItems(SecondaryNullContentType, items)
        ) { index -> itemContent(this, index) }
    }

    when (dialog) {
        StatusDialog.Knowledge -> {
            var next by remember { mutableStateOf(selection) }
            StatusDialogFrame(stringResource(R.string.chat_choose_knowledge_base), onDismiss = { dialog = null }, onDone = {
                dialog = null
                scope.launch { applyKbSelection(repository, conversationId, next); selection = next }
            }) {
                if (knowledgeBases.value.isEmpty()) Text(stringResource(R.string.chat_no_knowledge_base))
                knowledgeBases.value.forEach { base ->
                    val checked = base.id in next
                    Row(
                        Modifier.fillMaxWidth().clickable { next = if (checked) next - base.id else next + base.id },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(checked = checked, onCheckedChange = { next = if (checked) next - base.id else next + base.id })
                        Text(base.name)
                    }
                }
            }
        }
        StatusDialog.WebSearch -> {
            var on by remember { mutableStateOf(webSearchOn) }
            StatusDialogFrame(stringResource(R.string.chat_web_search_dialog_title), onDismiss = { dialog = null }, onDone = {
                dialog = null
                repository.setConversationWebSearch(conversationId, on)
                webSearchOn = on
            }) {
                SwitchRow(stringResource(R.string.chat_web_search_enable), on) { on = it }
                Text(stringResource(R.string.chat_only_affects_current_conversation), style = MaterialTheme.typography.bodySmall)
            }
        }
        StatusDialog.Mcp -> {
            var on by remember { mutableStateOf(mcpOn) }
            StatusDialogFrame(stringResource(R.string.chat_mcp_dialog_title), onDismiss = { dialog = null }, onDone = {
                dialog = null
                repository.setRuntimeMcpConfig(RuntimeMcpConfig(enabled = on))
                mcpOn = on
            }) {
                SwitchRow(stringResource(R.string.chat_mcp_enable), on) { on = it }
                Text(stringResource(R.string.chat_configured_servers), style = MaterialTheme.typography.titleSmall)
                repository.getMcpServerUrls().forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
        null -> Unit
    }
}

@Composable
private fun StatusDialogFrame(title: String, onDismiss: () -> Unit, onDone: () -> Unit, content: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { content() } },
        confirmButton = { TextButton(onClick = onDone, content = ComposableSingletonsChatScreen.doneButtonText) }
    )
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
