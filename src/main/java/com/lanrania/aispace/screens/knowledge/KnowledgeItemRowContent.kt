/*
 * Draws one knowledge item as a Compose row: an optional selection checkbox, an icon tile, the
 * title and meta text, and, outside selection mode, a retry button and a chevron.
 * KnowledgeItemRowContent holds the screen's shared MutableState objects and hands them to
 * SelectionToggle and ReindexClickHandler, so what those handlers change lands in state the caller
 * owns and reads. Because the class is a composable function value taking a ColumnScope, an
 * instance can be passed anywhere column content is expected and then invoked.
 */
package com.lanrania.aispace.screens.knowledge

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanrania.aispace.components.model.ModelRequirementIssue
import com.lanrania.aispace.data.KnowledgeBaseDto
import com.lanrania.aispace.data.KnowledgeCategory
import com.lanrania.aispace.data.KnowledgeIndexJobDto
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.ui.theme.AppDimens
import kotlinx.coroutines.CoroutineScope

/**
 * Plain values such as selectionMode, isSelected and hasActiveJob are fixed when the object is
 * built, while the MutableState and State fields are only forwarded to the handlers and never read
 * here, so the row changes only when the caller composes a new instance.
 */
internal class KnowledgeItemRowContent(
    private val selectionMode: Boolean,
    private val isSelected: Boolean,
    private val item: KnowledgeItem,
    private val repository: Repository,
    private val scope: CoroutineScope,
    private val jobs: State<List<KnowledgeIndexJobDto>>,
    private val context: Context,
    private val hasActiveJob: Boolean,
    private val selectedIds: MutableState<Set<String>>,
    private val kb: MutableState<KnowledgeBaseDto>,
    private val modelRequirementIssue: MutableState<ModelRequirementIssue?>,
    private val isIndexing: MutableState<Boolean>,
    private val batchStatusText: MutableState<String?>,
    private val indexingLabel: MutableState<String>,
    private val selectedCategory: MutableState<KnowledgeCategory>,
    private val items: MutableState<List<KnowledgeItem>>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        columnScope: ColumnScope,
    ) {
        // Card padding frames the row, and its children are laid out left to right with vertical
        // centring, in the order written below.
        return Row(
            modifier = Modifier.padding(AppDimens.cardPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The checkbox's checked value comes from isSelected, which is captured at
            // construction; after SelectionToggle changes selectedIds, the box shows the new state
            // only once the caller passes a fresh isSelected.
            if (selectionMode) {
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = SelectionToggle(item, selectedIds),
                )
                Spacer(modifier = Modifier.width(AppDimens.spacingS))
            }
            // The fixed 40dp tile with a small shape keeps every row's icon the same size whatever
            // item.icon is; contentDescription is null, so screen readers skip the icon and rely
            // on the title text.
            Box(
                modifier =
                    Modifier
                        .size(40.dp)
                        .background(
                            MaterialTheme.colorScheme.secondaryContainer,
                            MaterialTheme.shapes.small,
                        ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = item.icon,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSecondaryContainer,
                )
            }
            Spacer(modifier = Modifier.width(AppDimens.spacingM))
            // weight(1f) gives the text column all the width left over, which pushes the retry
            // button and chevron to the end edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.title,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = item.meta,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The retry button appears only when the row is not in selection mode and
            // item.canRetry is true; it is disabled while hasActiveJob is set, and
            // RetryIconContent gets the same flag so the icon can match the disabled state.
            if (!selectionMode && item.canRetry) {
                IconButton(
                    onClick =
                        ReindexClickHandler(
                            scope = scope,
                            repository = repository,
                            kb = kb,
                            modelRequirementIssue = modelRequirementIssue,
                            item = item,
                            context = context,
                            jobs = jobs,
                            isIndexing = isIndexing,
                            batchStatusText = batchStatusText,
                            indexingLabel = indexingLabel,
                            selectedIds = selectedIds,
                            selectedCategory = selectedCategory,
                            items = items,
                        ),
                    enabled = !hasActiveJob,
                ) {
                    return@IconButton RetryIconContent(hasActiveJob)()
                }
            }
            // In selection mode the row shows only the checkbox, icon and text; otherwise the
            // chevron closes the row, following any retry button.
            if (!selectionMode) {
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            return@Row
        }
    }
}
