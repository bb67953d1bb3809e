/*
 * Same pattern for keys: it converts a Number index to Int and applies the key function to that
 * item.
 */
package com.lanrania.aispace.screens.knowledge

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = key(items[(index as Number).toInt()])
}
