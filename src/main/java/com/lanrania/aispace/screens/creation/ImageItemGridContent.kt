/*
 * Supplies the per-index grid cell for a list of images. Each cell reads the shared selection
 * state and gets a toggle that edits that state.
 */
package com.lanrania.aispace.screens.creation

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanrania.aispace.data.model.ImageItem

class ImageItemGridContent(
    private val items: List<ImageItem>,
    private val selectedImages: MutableState<List<String>>
) {
    // Grid cell for one image; passes its position in the selection order (-1 if not selected).
    val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        val selectedIndex = selectedImages.value.indexOf(item.uri)
        val onToggle = remember(selectedImages) {
            SelectedImageToggle(selectedImages)
        }
        ImageItemCard(item, selectedIndex, onToggle)
    }
}
