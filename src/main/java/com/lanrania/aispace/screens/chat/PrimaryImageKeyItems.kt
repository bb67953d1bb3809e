/*
 * Maps a list index to the key of the URI there.
 */
package com.lanrania.aispace.screens.chat

class PrimaryImageKeyItems(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
