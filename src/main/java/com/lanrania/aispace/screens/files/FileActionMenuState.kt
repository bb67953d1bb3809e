package com.lanrania.aispace.screens.files

import androidx.compose.ui.geometry.Rect

/** 历史项操作菜单的状态：目标项及其锚点边界。 */
data class FileActionMenuState(
    val item: HistoryFileItem,
    val anchorBounds: Rect?,
)
