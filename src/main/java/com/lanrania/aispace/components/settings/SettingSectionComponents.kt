package com.lanrania.aispace.components.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lanrania.aispace.R

internal val doneTextButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_done))
}
