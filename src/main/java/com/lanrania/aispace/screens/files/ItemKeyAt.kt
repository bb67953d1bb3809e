package com.lanrania.aispace.screens.files

/**
 * Maps an index to the key of items[index]; throws when index is out of range.
 */
class ItemKeyAt(private val key: Function1<Any?, Any?>, private  val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
