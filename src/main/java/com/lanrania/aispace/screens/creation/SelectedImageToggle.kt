/*
 * Adds one URI to the shared selected-image list, or removes it if present.
 */
package com.lanrania.aispace.screens.creation

import androidx.compose.runtime.MutableState

internal class SelectedImageToggle(
    private val selectedImages: MutableState<List<String>>
) : (String) -> Unit {
    override fun invoke(uri: String) {
        val current = selectedImages.value
        // Writes a new list so state readers see the change; adding appends, which keeps selection
        // order.
        selectedImages.value =
            if (uri in current) current.filter { it != uri } else current + uri
    }
}
