/*
 * A function that returns null for any item given.
 */
package com.lanrania.aispace.screens.image

internal object ImageItemNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
