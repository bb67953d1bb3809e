package com.lanrania.aispace.screens.files

/**
 * Maps an index to the key of items[p1]; throws when p1 is out of range.
 */
class ItemKeyAt(private val key: Function1<Any?, Any?>, private  val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return key.invoke(items[p1])
    }
}
