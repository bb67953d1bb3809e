/*
 * A key function that ignores its argument and always returns null.
 */
package com.lanrania.aispace.screens.knowledge

internal val NullKey: (Any?) -> Any? = { _: Any? -> null }
