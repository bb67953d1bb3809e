/*
 * Handles a tap on one image within a message by running the background-tap callback and then
 * opening every image at that image's position.
 */
package com.lanrania.aispace.screens.chat

import com.lanrania.aispace.data.Message

internal class ImageTapOffset(
    private val onBackgroundTap: () -> Unit,
    private val imageIndexMap: Map<String, Int>,
    private val message: Message,
    private val onImageClick: ((List<String>, Int) -> Unit)?,
    private val allImages: List<String>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onBackgroundTap()
        val startIdx = imageIndexMap[message.id] ?: 0
        // If the map gives 3 and index is 1, the viewer starts at 4. With a null onImageClick,
        // only the callback runs.
        onImageClick?.invoke(allImages, startIdx + index)
    }
}
