/*
 * Constant null content type, usable for lists of any element type.
 */
package com.lanrania.aispace.screens.chat

object PrimaryImageNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
