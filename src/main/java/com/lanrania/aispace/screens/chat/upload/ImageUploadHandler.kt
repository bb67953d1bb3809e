package com.lanrania.aispace.screens.chat.upload

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.lanrania.aispace.data.Repository

/**
 * Private to this file, so other files in this package can declare their own TAG without clashing.
 */
private const val TAG = "ImageUploadHandler"

/**
 * 创建并记住ImageUploadHandler实例
 * @param context 应用上下文
 * @param repository 数据仓库
 * @return ImageUploadHandler实例
 */
@Composable
fun rememberImageUploadHandler(
    context: Context = LocalContext.current,
    repository: Repository
): ImageUploadHandler = remember { ImageUploadHandler(context, repository) }
