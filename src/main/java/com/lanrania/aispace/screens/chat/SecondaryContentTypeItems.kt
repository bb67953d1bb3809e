/*
 * Maps a list index to the content type of the secondary status item at that index.
 */
package com.lanrania.aispace.screens.chat

class SecondaryContentTypeItems(
    private val contentType: (BottomInputSecondaryStatusItem) -> Any?,
    private val items: List<BottomInputSecondaryStatusItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
