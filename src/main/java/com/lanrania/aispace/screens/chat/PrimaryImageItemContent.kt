/*
 * Draws the chip for the image URI at a list index, handing ImageStatusChip the selector callback
 * and a removal action bound to that URI.
 */
package com.lanrania.aispace.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PrimaryImageItemContent(
    private val items: List<String>,
    private val onOpenImageSelector: () -> Unit,
    private val onSelectedImageUrisChange: (List<String>) -> Unit,
    private val selectedImageUris: List<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val uri = items[index]

        // Rebuilt whenever the callback, the selection or the URI changes, so removal always
        // subtracts from the latest selection list.
        val onRemoveImageUri = remember(
            onSelectedImageUrisChange,
            selectedImageUris,
            uri
        ) {
            RemoveImageUriAction(
                onSelectedImageUrisChange = onSelectedImageUrisChange,
                selectedImageUris = selectedImageUris,
                uri = uri
            )
        }

        ImageStatusChip(
            uri = uri,
            onOpenImageSelector = onOpenImageSelector,
            onRemoveImageUri = onRemoveImageUri
        )
    }
}
