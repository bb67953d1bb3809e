/*
 * Handles a tap on an image by running the background-tap callback, then opening all images at the
 * message's first index plus this image's offset.
 */
package com.lanrania.aispace.screens.chat

import com.lanrania.aispace.data.Message

private class ImageTapOffsetAlt(
    private val onBackgroundTap: () -> Unit,
    private val imageIndexMap: Map<String, Int>,
    private val message: Message,
    private val onImageClick: ((List<String>, Int) -> Unit)?,
    private val allImages: List<String>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onBackgroundTap()
        // A message absent from the map counts from 0, so the position equals index.
        val startIdx = imageIndexMap[message.id] ?: 0
        onImageClick?.invoke(allImages, startIdx + index)
    }
}
