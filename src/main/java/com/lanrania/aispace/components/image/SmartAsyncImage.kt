package com.lanrania.aispace.components.image

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import com.lanrania.aispace.data.Repository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL

/**
 * An image from a content or file URI, a file path, a data or http URL, or the id of an image the
 * repository keeps, decoded off the main thread; a plain box holds its place until it is loaded or
 * when it cannot be read. Callers pass the image as uri or as model; ids need the repository.
 */
@Composable
fun SmartAsyncImage(
    uri: String? = null,
    repository: Repository? = null,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    maxWidth: Dp = Dp.Unspecified,
    model: Any? = uri,
    size: Dp = maxWidth
) {
    val context = LocalContext.current
    val source = model?.toString().orEmpty()
    val bitmap by produceState<ImageBitmap?>(null, source) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                val parsed = Uri.parse(source)
                if (parsed.scheme == "data") {
                    val bytes = Base64.decode(source.substringAfter(","), Base64.DEFAULT)
                    return@runCatching BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                }
                val stream = when (parsed.scheme) {
                    null -> File(source).takeIf { it.isAbsolute }?.inputStream() ?: repository?.imageFile(source)?.inputStream()
                    "http", "https" -> URL(source).openStream()
                    else -> context.contentResolver.openInputStream(parsed)
                }
                stream?.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
            }.getOrNull()
        }
    }
    val image = bitmap
    if (image == null) {
        val placeholderSize = if (size != Dp.Unspecified) Modifier.size(size) else Modifier
        Box(modifier.then(placeholderSize).background(MaterialTheme.colorScheme.surfaceVariant))
    } else {
        Image(image, contentDescription, modifier.widthIn(max = maxWidth), contentScale = contentScale)
    }
}
