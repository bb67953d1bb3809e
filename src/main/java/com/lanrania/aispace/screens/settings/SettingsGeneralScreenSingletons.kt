/*
 * Provides leading icons for the language and notifications settings entries, each stored once as
 * a top-level composable lambda.
 */
package com.lanrania.aispace.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * A null content description marks the icon as decorative, so screen readers skip it.
 */
internal val languageIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Language, contentDescription = null)
}

internal val notificationsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Notifications, contentDescription = null)
}
