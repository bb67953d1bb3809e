/*
 * Builds each cell of a lazy list of image generations. The holder keeps the shared item list,
 * display images, repository and generating flag. Each invoke call reads an id by index and passes
 * it, together with those shared values, to ImageGenerationCardContent inside a card.
 */
package com.lanrania.aispace.screens.image

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanrania.aispace.data.Repository

class ImageGenerationItemContent(
    private val items: List<*>,
    private val displayImages: List<*>,
    private val repository: Repository,
    private val isGenerating: MutableState<*>
) {
    // Renders one entry of the generated-images row as a fixed-width card.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each element must be a Number, or the cast throws ClassCastException. An index outside
        // items throws IndexOutOfBoundsException. toInt drops any fractional part.
        val itemId = (items[index] as Number).toInt()
        Card(
            modifier = Modifier.width(190.dp),
            shape = MaterialTheme.shapes.large
        ) {
            ImageGenerationCardContent(itemId, displayImages, repository, isGenerating)
        }
    }
}
