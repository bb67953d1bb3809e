/*
 * Holds one secondary status chip's key, label, icon, and its click and clear callbacks.
 */
package com.lanrania.aispace.screens.chat

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomInputSecondaryStatusItem(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
    val onClear: () -> Unit
)
