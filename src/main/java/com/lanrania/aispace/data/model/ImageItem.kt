package com.lanrania.aispace.data.model

/** An image kept on the device (a file URI) or a remote one (its URL). */
data class ImageItem(val id: String = "", val uri: String = "")
