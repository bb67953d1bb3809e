/*
 * Holds the outcome of one tool run: a success flag, preview text, text for the prompt and
 * citations, which are empty by default.
 */
package com.lanrania.aispace.data.pipeline

import com.lanrania.aispace.data.WebCitation

internal data class CherryToolResult(
    val success: Boolean,
    val preview: String,
    val promptContext: String,
    val citations: List<WebCitation> = emptyList()
)
