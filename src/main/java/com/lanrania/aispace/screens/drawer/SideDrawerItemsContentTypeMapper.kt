/*
 * Turns a boxed lazy-list index into the content type of the item stored there.
 */
package com.lanrania.aispace.screens.drawer

internal class SideDrawerItemsContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * A value that is not a Number fails the cast.
     */
    override fun invoke(value: Any?): Any? = invoke((value as Number).toInt())

    fun invoke(index: Int): Any? = contentType(items[index])
}
