/*
 * Maps a list index to the key of the attachment at that index.
 */
package com.lanrania.aispace.screens.chat

import com.lanrania.aispace.data.FileAttachment

class PrimaryFileKeyItems(
    private val key: (FileAttachment) -> Any,
    private val items: List<FileAttachment>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
