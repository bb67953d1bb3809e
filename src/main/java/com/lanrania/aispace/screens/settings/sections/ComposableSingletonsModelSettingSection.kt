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

/**
 * Stateless labels and icons for the model setting section. Each val is initialized once with the
 * object, so callers always receive the same instance.
 */
object `ComposableSingletons$ModelSettingSectionKt` {

    internal val `lambda$2106944297`: @Composable () -> Unit = {
        Text(stringResource(R.string.model_requirement_missing_api_key_title))
    }

    internal val `lambda$-1434150455`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_test_connection))
    }

    /**
     * onSurfaceVariant mutes this status label against the default content color.
     */
    internal val `lambda$1644650375`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_downloaded), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * The 8 dp spacer separates the icon from the text in the same row. The icon has no
     * description because the text beside it already names the action.
     */
    internal val `lambda$-1069148440`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Outlined.Add, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
        Spacer(modifier = Modifier.width(8.dp))
        Text(stringResource(R.string.settings_add_model))
    }

    /**
     * The error tint marks a destructive action. The description is what accessibility services
     * read for this icon.
     */
    internal val `lambda$-658957573`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = stringResource(R.string.settings_delete_provider), tint = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-2143402693`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_api_base_url_compact))
    }

    internal val `lambda$57594694`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_add))
    }

    internal val `lambda$1581357316`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val `lambda$-1199502625`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_add_new_provider))
    }

    internal val `lambda$-198417106`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_provider_name))
    }

    /**
     * Uses the same string resource as an earlier lambda but is a separate instance, so editing
     * one leaves the other unchanged.
     */
    internal val `lambda$-1649209257`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_api_base_url_compact))
    }

    internal val `lambda$-376208195`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_delete))
    }

    internal val `lambda$-624176389`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val `lambda$-1560921578`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_confirm_delete))
    }

    internal val `lambda$-1799916264`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = stringResource(R.string.settings_delete_model), tint = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-903599466`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_add))
    }

    internal val `lambda$1666759508`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val `lambda$-1856935761`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_add_new_model))
    }

    internal val `lambda$-186662786`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_model_code))
    }

    internal val `lambda$619895335`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_model_name))
    }

    internal val `lambda$1565588877`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_delete))
    }

    internal val `lambda$2074367691`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val `lambda$237443430`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_confirm_delete))
    }

    internal val `lambda$1600412814`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_done))
    }

    internal val `lambda$272267367`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_manage_models))
    }

    /**
     * The primary tint sets the add action apart from the error-tinted delete icons.
     */
    internal val `lambda$647359236`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = stringResource(R.string.settings_add_model), tint = MaterialTheme.colorScheme.primary)
    }
}
