/*
 * Turns an item-based key function into an index-based one, keyed by the pair at that index.
 */
package com.lanrania.aispace.screens.drawer

import com.lanrania.aispace.data.Conversation

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Pair<Int, Conversation>>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
