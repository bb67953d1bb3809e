/*
 * Draws the refresh icon used to retry indexing an item, with the retry string as its content
 * description. The tint comes from the theme and depends on hasActiveJob. That flag is fixed when
 * the instance is built.
 */
package com.lanrania.aispace.screens.knowledge

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lanrania.aispace.R

internal class RetryIconContent(
    private val hasActiveJob: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            Icons.Outlined.Refresh,
            stringResource(R.string.knowledge_retry_index),
            // Dimmed while a job is already running
            tint = if (hasActiveJob) {
                // Muted variant color at half alpha; primary is used otherwise.
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
            } else {
                MaterialTheme.colorScheme.primary
            }
        )
    }
}
