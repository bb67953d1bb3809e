/*
 * Turns an item-based content-type function into an index-based one, passing the whole pair at
 * that index.
 */
package com.lanrania.aispace.screens.drawer

import com.lanrania.aispace.data.Conversation

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Pair<Int, Conversation>>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
