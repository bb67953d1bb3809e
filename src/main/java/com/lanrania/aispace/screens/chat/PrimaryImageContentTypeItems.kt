/*
 * Maps a list index to the content type of the image URI there.
 */
package com.lanrania.aispace.screens.chat

class PrimaryImageContentTypeItems(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
