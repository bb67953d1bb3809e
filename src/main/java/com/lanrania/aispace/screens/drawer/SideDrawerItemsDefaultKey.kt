/*
 * Key function that gives every item a null key, whatever the item is.
 */
package com.lanrania.aispace.screens.drawer

internal object SideDrawerItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
