/*
 * Publishes the selected URI list without the bound URI.
 */
package com.lanrania.aispace.screens.chat

internal class RemoveImageUriAction(
    private val onSelectedImageUrisChange: (List<String>) -> Unit,
    private val selectedImageUris: List<String>,
    private val uri: String
) : () -> Unit {
    /**
     * Example: [x, y, x] minus x yields [y, x], unlike the id-based attachment removal.
     */
    override fun invoke() {
        // Drops only the first matching entry
        onSelectedImageUrisChange(
            selectedImageUris - uri
        )
    }
}
