/*
 * Provides fixed composable lambdas for the remote terminal screen: its title, drawer icon,
 * connection field labels, command placeholder and action button bodies. Each lambda reads its
 * text from string resources only when composed, so the text follows the current locale. Because
 * they are properties of a single object, callers get the same lambda instance every time.
 */
package com.lanrania.aispace.screens.terminal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.lanrania.aispace.R
import com.lanrania.aispace.ui.theme.AppDimens

// Shared composable content used by the remote terminal screen.
internal object ComposableSingletonsRemoteTerminalScreen {
    val titleText: @Composable () -> Unit = { Text(stringResource(R.string.terminal_title), fontWeight = FontWeight.Bold) }
    /**
     * The content description gives screen readers a label, since this icon has no visible text
     * beside it.
     */
    val menuIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Menu, contentDescription = stringResource(R.string.cd_open_drawer)) }
    val hostLabel: @Composable () -> Unit = { Text(stringResource(R.string.terminal_host)) }
    val portLabel: @Composable () -> Unit = { Text(stringResource(R.string.terminal_port)) }
    val usernameLabel: @Composable () -> Unit = { Text(stringResource(R.string.terminal_username)) }
    /**
     * The icon has a null description because the Text that follows already labels the button, and
     * spacingS keeps a gap between them.
     */
    val connectButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null); Spacer(modifier = Modifier.width(AppDimens.spacingS)); Text(stringResource(R.string.terminal_connect)) }
    /**
     * These RowScope lambdas are meant for button content slots, which lay their children out in a
     * row.
     */
    val syncProjectButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.terminal_sync_project)) }
    val runTestsButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.terminal_run_tests)) }
    val viewLogsButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.terminal_view_logs)) }
    val commandPlaceholder: @Composable () -> Unit = { Text(stringResource(R.string.terminal_input_command)) }
    val sendCommandButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.terminal_send_command)) }
}
