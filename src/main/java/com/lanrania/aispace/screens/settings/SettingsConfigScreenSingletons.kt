/*
 * Builds the settings card saying the local model is not built in, followed by a hint on importing
 * one. settingsConfigItem hands settingsLocalModelContent to SettingsSectionCard as its content.
 * Each lambda is one top-level instance, reused on every recomposition.
 */
package com.lanrania.aispace.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lanrania.aispace.R
import com.lanrania.aispace.components.settings.SettingsSectionCard

/**
 * The ColumnScope receiver lets this run as a column body, stacking the two texts with an 8 dp
 * gap. onSurfaceVariant renders the import hint as secondary text.
 */
internal val settingsLocalModelContent: @Composable ColumnScope.() -> Unit = {
    Text(text = stringResource(R.string.settings_local_model_not_built_in))
    Spacer(modifier = Modifier.height(8.dp))
    Text(
        text = stringResource(R.string.settings_local_model_import_hint),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The LazyItemScope receiver matches the content type of a lazy list item, so this can be passed
 * straight in as one item's body.
 */
internal val settingsConfigItem: @Composable LazyItemScope.() -> Unit = {
    SettingsSectionCard(content = settingsLocalModelContent)
}
