package com.lanrania.aispace.data

/** A web page a reply drew on. */
data class WebCitation(
    val title: String = "",
    val url: String = "",
    val snippet: String = ""
)
