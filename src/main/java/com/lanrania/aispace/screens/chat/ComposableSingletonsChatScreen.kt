/*
 * Supplies fixed composable lambdas for chat screen slots: done and close labels with a RowScope
 * receiver, which matches a button's content slot, plus the search field's placeholder, leading
 * icon and clear icon.
 */
package com.lanrania.aispace.screens.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lanrania.aispace.R

/**
 * 为"聊天"页面内部使用的文本按钮/搜索栏拆出来的高频可组合项。
 *
 * 这些子可组合不接收任何运行时参数（不捕获实时 State / lambda），
 * 因此编译器会将其缓存为单例实例，
 * 避免主可组合（顶层或内部视图）因任何运行时 State 变化而重组时，
 * 不必要地重新创建这些子树。
 */
internal object ComposableSingletonsChatScreen {

    /**
     * Each label is resolved through stringResource while composing, so it follows the current
     * locale rather than a string fixed when the object loads.
     */
    @JvmField
    val doneButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_done))
    }

    @JvmField
    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_close))
    }

    @JvmField
    val searchPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.chat_search_placeholder))
    }

    /**
     * A null contentDescription leaves this icon unlabelled for accessibility, while the clear
     * icon below gets a spoken label.
     */
    @JvmField
    val searchLeadingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null
        )
    }

    @JvmField
    val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = stringResource(R.string.action_clear)
        )
    }

}
