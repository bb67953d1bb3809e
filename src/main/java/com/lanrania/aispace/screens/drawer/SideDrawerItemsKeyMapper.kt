/*
 * Turns a boxed lazy-list index into the key computed for the item at that index; toInt truncates,
 * so 1.9 reads item 1.
 */
package com.lanrania.aispace.screens.drawer

internal class SideDrawerItemsKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = invoke((value as Number).toInt())

    fun invoke(index: Int): Any? = key(items[index])
}
