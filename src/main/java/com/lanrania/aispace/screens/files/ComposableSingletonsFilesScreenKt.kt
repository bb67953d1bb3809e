package com.lanrania.aispace.screens.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.lanrania.aispace.R

/**
 * 该类用于记录[FilesScreen]使用的Composable Lambda。
 */
object ComposableSingletonsFilesScreenKt {
    /** 删除确认按钮文本。 */
    val deleteButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.action_delete)) }

    /** 取消按钮文本。 */
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.action_cancel)) }

    /** 删除对话框标题。 */
    val deleteTitleText: @Composable () -> Unit = { Text(text = stringResource(id = R.string.file_delete_title)) }

    /** 文件页面标题（粗体）。 */
    val screenTitleText: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.file_screen_title),
            fontWeight = FontWeight.Bold,
        )
    }

    /** 打开抽屉的菜单图标。 */
    val openDrawerIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Menu,
            contentDescription = stringResource(id = R.string.cd_open_drawer),
        )
    }

    /** 批量下载图标。 */
    val batchDownloadIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Download,
            contentDescription = stringResource(id = R.string.file_batch_download)
        )
    }

    /** 批量分享图标。 */
    val batchShareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = stringResource(id = R.string.file_batch_share)
        )
    }

    /** 批量删除图标。 */
    val batchDeleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(id = R.string.file_batch_delete)
        )
    }
}
