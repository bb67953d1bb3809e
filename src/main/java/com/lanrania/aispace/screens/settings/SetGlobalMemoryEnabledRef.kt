/*
 * Turns setGlobalMemoryEnabled on the held SettingsViewModel into a (Boolean) -> Unit callback
 * that forwards each flag as given.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetGlobalMemoryEnabledRef(private val viewModel: SettingsViewModel) :
    (Boolean) -> Unit {

    override fun invoke(value: Boolean) = viewModel.setGlobalMemoryEnabled(value)
}
