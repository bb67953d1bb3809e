/*
 * Draws one fixed-size slot in a column of generated images. The caller passes a slot index and
 * the current image list, and the slot shows a real image if the list reaches that index.
 * Otherwise it shows a placeholder whose label depends on the shared isGenerating flag. Reading
 * that flag's value during composition makes the label update whenever the flag changes.
 */
package com.lanrania.aispace.screens.image

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanrania.aispace.R
import com.lanrania.aispace.components.image.SmartAsyncImage
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.ui.theme.AppDimens

// Shows the generated image at index, or a placeholder while it is not available yet.
@Composable
fun ColumnScope.GeneratedImageSlot(
    index: Int,
    displayImages: List<String>,
    repository: Repository,
    isGenerating: MutableState<Boolean>
) {
    // An index at or past the list's end shows the placeholder, and so does any index when the
    // list is empty. For example, with two images, index 1 shows the second image and index 2
    // shows the placeholder.
    if (index < displayImages.size) {
        // Both branches use the same full width, 190.dp height and large-shape clip. This keeps
        // the slot the same size when an image replaces the placeholder.
        SmartAsyncImage(
            model = displayImages[index],
            repository = repository,
            contentDescription = stringResource(R.string.image_generation_generate),
            modifier = Modifier
                .fillMaxWidth()
                .height(190.dp)
                .clip(MaterialTheme.shapes.large)
        )
    } else {
        // The secondaryContainer background sets the placeholder apart from a loaded image, and
        // contentAlignment centres the icon.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(190.dp)
                .clip(MaterialTheme.shapes.large)
                .background(MaterialTheme.colorScheme.secondaryContainer),
            contentAlignment = Alignment.Center
        ) {
            // The icon has a null contentDescription, so accessibility services skip it as
            // decoration. The text below carries the meaning.
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.onSecondaryContainer
            )
            // This text overrides the box's centre alignment and sits at the bottom. It says
            // "working" while a generation is running and "waiting" otherwise.
            Text(
                text = stringResource(
                    if (isGenerating.value) R.string.image_generation_working
                    else R.string.image_generation_waiting
                ),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(AppDimens.spacingM),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
