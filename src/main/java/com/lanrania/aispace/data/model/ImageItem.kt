package com.lanrania.aispace.data.model

/**
 * An image kept on the device (a file URI), a remote one (its URL), or one of the device's photos
 * (a content URI, with its file name and album).
 */
data class ImageItem(val id: String = "", val uri: String = "", val name: String = "", val album: String = "")
