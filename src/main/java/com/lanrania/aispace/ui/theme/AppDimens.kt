/*
 * Holds the shared spacing sizes in dp that screens use for padding and gaps.
 */
package com.lanrania.aispace.ui.theme

import androidx.compose.ui.unit.dp

object AppDimens {
    val screenPadding = 16.dp
    val cardPadding = 16.dp
    val cardSpacing = 12.dp
    val spacingM = 12.dp
    val spacingS = 8.dp
    val spacingXxs = 2.dp
}
