/*
 * Collects fixed composable lambdas for the model settings section: labels, dialog titles, button
 * contents and icons for adding, testing and deleting providers and models. The RowScope ones fit
 * button slots that lay children in a row, and the rest fit label, title and icon slots. Each
 * lambda is built once in the object and reused. Each reads its strings and theme colors only when
 * composed, so locale and theme changes still reach it.
 */
package com.lanrania.aispace.screens.settings.sections

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lanrania.aispace.R

object ComposableSingletonsModelSettingSection {

    internal val missingApiKeyTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.model_requirement_missing_api_key_title))
    }

    internal val testConnectionButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_test_connection))
    }

    /**
     * The color is read from MaterialTheme during composition, so it follows whichever color
     * scheme is active at that moment.
     */
    internal val downloadedLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_downloaded), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * The RowScope receiver places the outlined add icon, an 8 dp gap and the label side by side;
     * the icon's null description leaves the label as the only text announced for the button.
     */
    internal val addModelButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Outlined.Add, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
        Spacer(modifier = Modifier.width(8.dp))
        Text(stringResource(R.string.settings_add_model))
    }

    /**
     * Unlike the icons inside labelled buttons, this icon carries a content description, so an
     * icon-only control built from it still has an accessible name; it is drawn in the theme's
     * error color.
     */
    internal val deleteProviderIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = stringResource(R.string.settings_delete_provider), tint = MaterialTheme.colorScheme.error)
    }

    /**
     * Uses the same compact base URL string as providerBaseUrlLabel below.
     */
    internal val apiBaseUrlLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_api_base_url_compact))
    }

    internal val addProviderConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_add))
    }

    internal val addProviderCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val addNewProviderTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_add_new_provider))
    }

    internal val providerNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_provider_name))
    }

    internal val providerBaseUrlLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_api_base_url_compact))
    }

    internal val deleteProviderButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_delete))
    }

    internal val deleteProviderCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    /**
     * Uses the same confirm-delete string as deleteModelConfirmTitle, so both delete dialogs show
     * the same heading.
     */
    internal val deleteProviderConfirmTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_confirm_delete))
    }

    /**
     * Follows the same pattern as deleteProviderIcon: a described delete icon in the error color,
     * differing only in its description string.
     */
    internal val deleteModelIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = stringResource(R.string.settings_delete_model), tint = MaterialTheme.colorScheme.error)
    }

    internal val addModelConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_add))
    }

    internal val addModelCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val addNewModelTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_add_new_model))
    }

    internal val modelCodeLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_model_code))
    }

    internal val modelNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_model_name))
    }

    internal val deleteModelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_delete))
    }

    internal val deleteModelCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val deleteModelConfirmTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_confirm_delete))
    }

    internal val doneButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_done))
    }

    internal val manageModelsTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_manage_models))
    }

    /**
     * Icons.Default resolves to the filled style, unlike the outlined Add in
     * addModelButtonContent; the primary tint and the content description fit an icon-only add
     * control.
     */
    internal val addModelIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = stringResource(R.string.settings_add_model), tint = MaterialTheme.colorScheme.primary)
    }
}
