/*
 * Maps a list index to the key computed for its string.
 */
package com.lanrania.aispace.screens.image

internal class ImageItemKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
