/*
 * A (String) -> Unit callback that hands each mode string, unchecked here, to
 * SettingsViewModel.setGlobalMemoryMode.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetGlobalMemoryModeRef(private val viewModel: SettingsViewModel) : (String) -> Unit {

    override fun invoke(value: String) = viewModel.setGlobalMemoryMode(value)
}
