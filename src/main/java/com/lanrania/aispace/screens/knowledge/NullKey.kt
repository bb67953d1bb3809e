package com.lanrania.aispace.screens.knowledge

/**
 * Key function that ignores its argument and always returns null.
 */
private val NullKey: (Any?) -> Any? = { _: Any? -> null }
