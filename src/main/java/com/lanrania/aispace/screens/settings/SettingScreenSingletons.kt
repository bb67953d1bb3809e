/*
 * Holds the settings top bar's slot content as top-level composable lambdas: a back arrow, the
 * title text and a menu icon. Because each is a top-level val, every read returns the same lambda
 * instance.
 */
package com.lanrania.aispace.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lanrania.aispace.R

/**
 * The arrow is auto-mirrored, so it points the other way in right-to-left layouts. Its content
 * description gives screen readers a label.
 */
internal val settingScreenBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = stringResource(R.string.cd_back),
    )
}

internal val settingScreenTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.settings_title))
}

/**
 * Labelled for screen readers as the control that opens the drawer.
 */
internal val settingScreenMenuIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Menu,
        contentDescription = stringResource(R.string.cd_open_drawer),
    )
}
