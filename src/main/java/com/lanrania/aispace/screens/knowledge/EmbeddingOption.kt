/*
 * Holds a display label paired with a ref string for one embedding choice.
 */
package com.lanrania.aispace.screens.knowledge

internal data class EmbeddingOption(
    val label: String,
    val ref: String
)
