/*
 * Declares three file sort keys, whose ordinals follow declaration order: Time, Name, Size.
 */
package com.lanrania.aispace.screens.files

enum class FileSort {
    Time, Name, Size
}
