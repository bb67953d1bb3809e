/*
 * One selectable settings choice: the value that is stored, the label shown to the user, and an
 * optional subtitle.
 */
package com.lanrania.aispace.components.settings

data class SettingsOption(
    val value: String,
    val label: String,
    val subtitle: String? = null
)
