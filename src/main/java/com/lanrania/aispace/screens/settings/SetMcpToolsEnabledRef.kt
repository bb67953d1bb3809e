/*
 * Forwards each flag from a (Boolean) -> Unit call to setMcpToolsEnabled on the held
 * SettingsViewModel, unchanged.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetMcpToolsEnabledRef(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {

    override fun invoke(value: Boolean) = viewModel.setMcpToolsEnabled(value)
}
