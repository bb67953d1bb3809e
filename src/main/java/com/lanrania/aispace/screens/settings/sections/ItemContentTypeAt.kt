package com.lanrania.aispace.screens.settings.sections

// Maps a lazy list index to the content type of the item at that index
internal fun <T> itemContentTypeAt(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
