/*
 * Draws one history-file row as a horizontal Row: an optional selection checkbox, a 52dp image
 * tile or fallback icon, and a weighted column of three text lines. The checkbox callback is built
 * by SelectionToggleAction from the current selection flag, the item and the shared selectedIds
 * state. The function is declared as a ColumnScope extension, so callers must invoke it inside a
 * Column.
 */
package com.lanrania.aispace.screens.files

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanrania.aispace.components.image.SmartAsyncImage
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.ui.theme.AppDimens
import com.lanrania.aispace.utils.formatTimeAgo

/**
 * selectionMode only decides whether the checkbox is shown; repository goes only to
 * SmartAsyncImage, and context goes only to formatTimeAgo and buildMeta.
 */
@Composable
internal fun ColumnScope.FileItemContent(
    selectionMode: Boolean,
    isSelected: Boolean,
    item: HistoryFileItem,
    repository: Repository,
    selectedIds: MutableState<Set<String>>,
    context: Context,
) {
    Row(
        modifier = Modifier.Companion
            .fillMaxWidth()
            .padding(AppDimens.cardSpacing),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Companion.CenterVertically,
    ) {
        // When selectionMode is false, neither the checkbox nor its spacer is laid out, so the
        // tile starts at the row padding.
        if (selectionMode) {
            // The callback is remembered with isSelected and item as keys, so it is rebuilt only
            // when one of these changes, and it always carries the row's current checked state.
            Checkbox(
                checked = isSelected,
                onCheckedChange = remember(isSelected, item) { SelectionToggleAction(isSelected, item, selectedIds) }
            )
            Spacer(Modifier.Companion.width(AppDimens.spacingS))
        }
        // A thumbnail needs both conditions: an Image item with a null imageUri gets the Photo
        // icon, and any other category gets the generic file icon.
        if (item.category == FileCategory.Image && item.imageUri != null) {
            // The 52dp size and the secondaryContainer background with the small shape match the
            // icon Box, so both branches give a tile of the same look and size.
            SmartAsyncImage(
                model = item.imageUri,
                repository = repository,
                contentDescription = item.displayName,
                modifier = Modifier.Companion
                    .size(52.dp)
                    .background(
                        color = MaterialTheme.colorScheme.secondaryContainer,
                        shape = MaterialTheme.shapes.small
                    ),
                size = 52.dp,
            )
        } else {
            // In this branch an Image item always has a null imageUri.
            val icon =
                if (item.category == FileCategory.Image) Icons.Default.Photo else Icons.AutoMirrored.Filled.InsertDriveFile
            Box(
                modifier = Modifier.Companion
                    .size(52.dp)
                    .background(
                        color = MaterialTheme.colorScheme.secondaryContainer,
                        shape = MaterialTheme.shapes.small
                    ),
                contentAlignment = Alignment.Companion.Center
            ) {
                // The description is null because the file name is shown as text in the same row.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSecondaryContainer
                )
            }
        }
        Spacer(Modifier.Companion.width(AppDimens.spacingM))
        // weight(1f) gives the text column the width left after the tile and spacers, so long
        // names are cut off with an ellipsis and the row does not overflow.
        Column(modifier = Modifier.Companion.weight(1f)) {
            Text(
                item.displayName,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Companion.SemiBold,
                overflow = TextOverflow.Companion.Ellipsis,
                maxLines = 1
            )
            // The conversation title and the relative time are joined by a middle dot on one line,
            // with an ellipsis when the line is too long.
            Text(
                "${item.conversationTitle} · ${formatTimeAgo(context, item.timestamp)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Companion.Ellipsis,
                maxLines = 1
            )
            // The metadata line has no maxLines limit, so unlike the two lines above it can wrap.
            Text(
                buildMeta(context, item),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
