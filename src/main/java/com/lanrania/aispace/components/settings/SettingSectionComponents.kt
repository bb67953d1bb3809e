/*
 * Shared Compose pieces for settings screens: a ready-made label for a "done" text button, and a
 * full-width card that lays out its content in a padded column.
 */
package com.lanrania.aispace.components.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lanrania.aispace.R

/**
 * Typed as a RowScope lambda so it can be passed straight in as a button's content, since Material
 * buttons place their children in a row.
 */
internal val doneTextButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_done))
}

/** A settings group on its own card. */
@Composable
internal fun SettingsSectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Full width is added to the caller's modifier, so callers can add spacing and keep the
    // stretch, while the padding sits on the inner column, inside the card.
    Card(modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), content = content) }
}
