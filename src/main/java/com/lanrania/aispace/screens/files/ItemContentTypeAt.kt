package com.lanrania.aispace.screens.files

/**
 * Maps an index to the content type of items[index]; throws when index is out of range.
 */
class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
