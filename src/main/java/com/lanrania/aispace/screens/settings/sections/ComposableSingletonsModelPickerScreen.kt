package com.lanrania.aispace.screens.settings.sections

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object `ComposableSingletons$ModelPickerScreenKt` {

    /**
     * The null contentDescription makes accessibility services skip this icon as decorative.
     */
    internal val `lambda$2142357096`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Tune, contentDescription = null)
    }
}
