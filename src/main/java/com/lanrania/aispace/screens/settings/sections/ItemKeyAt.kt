package com.lanrania.aispace.screens.settings.sections

// Maps a lazy list index to the key of the item at that index
internal fun <T> itemKeyAt(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { index -> key(items[index]) }
