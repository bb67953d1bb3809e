/*
 * A layout-coordinates callback that stores the card's window-space bounds in shared state,
 * replacing the old value on every call.
 */
package com.lanrania.aispace.screens.files

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

/**
 * 记录文件卡片在窗口中的坐标。
 */
class ItemBoundsCapture(
    private val itemBoundsState: MutableState<Rect?>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        itemBoundsState.value = coordinates.boundsInWindow()
    }
}
