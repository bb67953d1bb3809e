/*
 * Lists the two panels the translation screen can show: input or result.
 */
package com.lanrania.aispace.screens.translate

internal enum class TranslationPanel {
    Source,
    Result
}
