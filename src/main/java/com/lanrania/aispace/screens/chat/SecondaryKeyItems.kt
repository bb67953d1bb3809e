/*
 * Maps a list index to the key of the secondary status item there.
 */
package com.lanrania.aispace.screens.chat

class SecondaryKeyItems(
    private val key: (BottomInputSecondaryStatusItem) -> Any,
    private val items: List<BottomInputSecondaryStatusItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
