package com.lanrania.aispace.screens.chat.upload

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lanrania.aispace.R

/**
 * 图片上传功能的可组合单例对象
 * 用于缓存Composable函数，优化性能
 */
internal object ComposableSingletonsImageUploadFeature {
    /**
     * 相册上传按钮的文本Composable
     */
    internal val albumButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_album))
    }
}
