/*
 * Declares five file category constants, All first, so All has ordinal zero.
 */
package com.lanrania.aispace.screens.files

enum class FileCategory {
    All, Document, Image, Text, Other
}
