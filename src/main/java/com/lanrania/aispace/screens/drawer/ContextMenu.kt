package com.lanrania.aispace.screens.drawer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.lanrania.aispace.R
import com.lanrania.aispace.data.Conversation

/**
 * A conversation's long-press menu, anchored at a point in root coordinates: pin or unpin, rename,
 * delete.
 */
@Composable
internal fun ContextMenu(
    conversation: Conversation,
    offset: IntOffset,
    isPinned: Boolean,
    onDismiss: () -> Unit,
    onTogglePin: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit
) {
    Popup(offset = offset, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 3.dp, shadowElevation = 6.dp) {
            Column(Modifier.width(200.dp)) {
                DropdownMenuItem(
                    text = { Text(stringResource(if (isPinned) R.string.drawer_unpin_conversation else R.string.drawer_pin_conversation)) },
                    leadingIcon = { Icon(Icons.Outlined.PushPin, null) },
                    onClick = onTogglePin
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.drawer_edit_conversation_name)) },
                    leadingIcon = { Icon(Icons.Outlined.Edit, null) },
                    onClick = onRename
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.drawer_delete_conversation), color = MaterialTheme.colorScheme.error) },
                    leadingIcon = { Icon(Icons.Outlined.Delete, null, tint = MaterialTheme.colorScheme.error) },
                    onClick = onDelete
                )
            }
        }
    }
}
