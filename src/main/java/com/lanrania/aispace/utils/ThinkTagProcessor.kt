package com.lanrania.aispace.utils

/**
 * Splits a reply into its `<think>…</think>` reasoning blocks and the text around them. A block
 * whose closing tag has not arrived yet (still streaming) is open and runs to the end.
 */
object ThinkTagProcessor {
    private const val OPEN = "<think>"
    private const val CLOSE = "</think>"

    sealed class RenderSegment {
        data class TextSegment(val text: String) : RenderSegment()
        /** index counts the think blocks of the reply from 0. */
        data class ThinkSegment(val index: Int, val isClosed: Boolean, val text: String) : RenderSegment()
    }

    fun containsThinkTag(text: String): Boolean = text.contains(OPEN)

    fun splitToSegments(text: String): List<RenderSegment> {
        val segments = mutableListOf<RenderSegment>()
        var position = 0
        var thinkIndex = 0
        while (position < text.length) {
            val open = text.indexOf(OPEN, position)
            if (open < 0) {
                segments += RenderSegment.TextSegment(text.substring(position))
                break
            }
            if (open > position) segments += RenderSegment.TextSegment(text.substring(position, open))
            val bodyStart = open + OPEN.length
            val close = text.indexOf(CLOSE, bodyStart)
            if (close < 0) {
                segments += RenderSegment.ThinkSegment(thinkIndex, false, text.substring(bodyStart).trim())
                break
            }
            segments += RenderSegment.ThinkSegment(thinkIndex++, true, text.substring(bodyStart, close).trim())
            position = close + CLOSE.length
        }
        return segments
    }

    /** The text without its think blocks, open or closed. */
    fun removeThinkTags(text: String): String =
        splitToSegments(text).filterIsInstance<RenderSegment.TextSegment>().joinToString("") { it.text }.trim()

    /** The first non-blank text outside the think blocks, or "" while only thinking has arrived. */
    fun firstTextSegment(text: String): String =
        splitToSegments(text).filterIsInstance<RenderSegment.TextSegment>()
            .firstOrNull { it.text.isNotBlank() }?.text?.trim().orEmpty()
}
