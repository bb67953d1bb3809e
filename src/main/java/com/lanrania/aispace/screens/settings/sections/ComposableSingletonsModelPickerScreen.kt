/*
 * Supplies one reusable icon lambda for the model picker; its null content description makes the
 * icon decorative, so accessibility services skip it.
 */
package com.lanrania.aispace.screens.settings.sections

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsModelPickerScreen {

    internal val translationModelIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Tune, contentDescription = null)
    }
}
