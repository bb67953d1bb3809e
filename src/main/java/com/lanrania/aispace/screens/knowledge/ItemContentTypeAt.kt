/*
 * Lets a per-item content-type function be called with an index: any Number index becomes Int, and
 * the item at that index is passed on.
 */
package com.lanrania.aispace.screens.knowledge

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
