package com.lanrania.aispace.components.image

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.lanrania.aispace.data.Repository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL

/**
 * An image from a content or file URI, a file path or a URL, decoded off the main thread; a plain
 * square holds its place until it is loaded or when it cannot be read.
 */
@Composable
fun SmartAsyncImage(
    uri: String,
    repository: Repository,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    maxWidth: Dp
) {
    val bitmap by produceState<ImageBitmap?>(null, uri) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                val parsed = Uri.parse(uri)
                val stream = when (parsed.scheme) {
                    null -> File(uri).inputStream()
                    "http", "https" -> URL(uri).openStream()
                    else -> repository.context.contentResolver.openInputStream(parsed)
                }
                stream?.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
            }.getOrNull()
        }
    }
    val image = bitmap
    if (image == null) {
        Box(modifier.size(maxWidth).background(MaterialTheme.colorScheme.surfaceVariant))
    } else {
        Image(image, contentDescription, modifier.widthIn(max = maxWidth), contentScale = contentScale)
    }
}
