/*
 * Supplies three icon lambdas for the chat top bar (open drawer, search messages and new
 * conversation), each an Icon with a localized content description for screen readers.
 */
package com.lanrania.aispace.screens.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lanrania.aispace.R

/**
 * [ChatTopBar] 的静态导航栏图标 —— 抽出后缓存为单例，
 * 让 Compose 编译器跳过每次重组时重建它们。
 */
internal object ComposableSingletonsChatTopBar {

    /**
     * None of these lambdas takes parameters or captures state, so each field holds one shared
     * instance for the whole process.
     */
    @JvmField
    val openDrawerIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Menu, contentDescription = stringResource(R.string.cd_open_drawer))
    }

    @JvmField
    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = stringResource(R.string.cd_search_messages))
    }

    @JvmField
    val newConversationIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.cd_new_conversation))
    }

}
