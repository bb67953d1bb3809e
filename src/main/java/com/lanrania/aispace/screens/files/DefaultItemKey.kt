/*
 * Ignores its argument and returns null for any item passed in.
 */
package com.lanrania.aispace.screens.files

object DefaultItemKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
