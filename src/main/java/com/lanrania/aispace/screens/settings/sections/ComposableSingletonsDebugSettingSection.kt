/*
 * Holds fixed composable lambdas for the debug settings section. The RowScope ones fill action and
 * dialog button slots, and the plain ones supply the delete-local-data confirmation title and
 * message. Each lambda is built once in the object, so callers pass the same instance on every
 * recomposition. Each one resolves its string when it is composed.
 */
package com.lanrania.aispace.screens.settings.sections

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lanrania.aispace.R

object ComposableSingletonsDebugSettingSection {

    /**
     * The RowScope receiver lets this lambda fill a button content slot that lays out its children
     * in a row.
     */
    internal val clearCurrentAssistantConversationsText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_debug_clear_current_assistant_conversations))
    }

    internal val clearAllConversationsText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_debug_clear_all_conversations))
    }

    internal val deleteLocalDataText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_debug_delete_local_data))
    }

    internal val confirmButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_confirm))
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val deleteLocalDataConfirmTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_debug_delete_local_data_confirm_title))
    }

    internal val deleteLocalDataConfirmMessage: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_debug_delete_local_data_confirm_message))
    }
}
