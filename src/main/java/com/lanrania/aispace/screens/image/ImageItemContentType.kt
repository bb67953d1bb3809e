/*
 * Maps a list index to the content type of its string.
 */
package com.lanrania.aispace.screens.image

internal class ImageItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
