package com.lanrania.aispace.screens.chat.upload

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider

import com.lanrania.aispace.data.Repository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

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

/**
 * Takes picked images into the app's storage, so a message keeps them after the picker's access
 * ends, and makes the file a camera shot is written to.
 */
class ImageUploadHandler(
    private val context: Context,
    private val repository: Repository
) {
    /** Copies each image into the repository's image store; one that cannot be read is skipped. */
    suspend fun importImages(uris: List<String>): List<String> = withContext(Dispatchers.IO) {
        uris.mapNotNull { uri ->
            runCatching {
                val file = repository.imageFile(UUID.randomUUID().toString())
                context.contentResolver.openInputStream(Uri.parse(uri))!!.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
                Uri.fromFile(file).toString()
            }.onFailure { Log.w(TAG, "Could not import $uri", it) }.getOrNull()
        }
    }

    /**
     * A new file in the image store for a camera shot: the URI the camera app writes to (through
     * the app's FileProvider) and the file's own URI for the message.
     */
    fun createCameraTarget(): Pair<Uri, String> {
        val file = repository.imageFile(UUID.randomUUID().toString())
        val contentUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return contentUri to Uri.fromFile(file).toString()
    }
}
