package com.lanrania.aispace.utils

/** Plain one-line text for previews, such as the drawer's last message. */
object PreviewTextUtils {
    fun stripMarkdown(text: String): String = text
        .replace(Regex("```[a-zA-Z0-9]*"), "")
        .replace(Regex("!\\[([^\\]]*)]\\([^)]*\\)"), "$1")
        .replace(Regex("\\[([^\\]]*)]\\([^)]*\\)"), "$1")
        .replace(Regex("(?m)^\\s{0,3}(#{1,6}|>|[-*+]|\\d+\\.)\\s+"), "")
        .replace(Regex("[*_~`]+"), "")
        .replace(Regex("\\s+"), " ")
        .trim()
}
