/*
 * Handles a tap on a message's image: runs the background-tap callback, then opens all images
 * starting at this message's first one.
 */
package com.lanrania.aispace.screens.chat

import com.lanrania.aispace.data.Message

internal class ImageTapAction(
    private val onBackgroundTap: () -> Unit,
    private val imageIndexMap: Map<String, Int>,
    private val message: Message,
    private val onImageClick: ((List<String>, Int) -> Unit)?,
    private val allImages: List<String>,
) : () -> Unit {
    override fun invoke() {
        onBackgroundTap()
        // A message missing from imageIndexMap starts at 0.
        val startIdx = imageIndexMap[message.id] ?: 0
        onImageClick?.invoke(allImages, startIdx)
    }
}
