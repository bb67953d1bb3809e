package com.lanrania.aispace.screens.settings.sections

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lanrania.aispace.R

/**
 * Holds the debug section's fixed composable labels as object properties, so each lambda is built
 * once and the same instance is reused on every recomposition.
 */
object `ComposableSingletons$DebugSettingSectionKt` {

    internal val `lambda$-455697339`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_debug_clear_current_assistant_conversations))
    }

    internal val `lambda$65093116`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_debug_clear_all_conversations))
    }

    internal val `lambda$-999874115`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_debug_delete_local_data))
    }

    internal val `lambda$-1354416958`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_confirm))
    }

    internal val `lambda$-1087243136`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val `lambda$443342683`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_debug_delete_local_data_confirm_title))
    }

    internal val `lambda$576929594`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_debug_delete_local_data_confirm_message))
    }
}
