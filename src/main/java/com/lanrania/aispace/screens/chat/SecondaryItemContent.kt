/*
 * Looks up the secondary status item at a list index and draws it with SecondaryStatusChip.
 */
package com.lanrania.aispace.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SecondaryItemContent(
    private val items: List<BottomInputSecondaryStatusItem>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        SecondaryStatusChip(item)
    }
}
