/*
 * Turns a per-item key function into a per-index one over a list.
 */
package com.lanrania.aispace.screens.creation

class ItemKeyAtIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
