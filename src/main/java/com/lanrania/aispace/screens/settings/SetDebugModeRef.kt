/*
 * Adapts SettingsViewModel.setDebugMode into a (Boolean) -> Unit callback that forwards each flag
 * unchanged.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetDebugModeRef(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {

    override fun invoke(value: Boolean) = viewModel.setDebugMode(value)
}
