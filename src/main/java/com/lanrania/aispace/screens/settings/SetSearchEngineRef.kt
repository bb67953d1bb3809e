/*
 * A (String) -> Unit callback that passes each engine value, unchecked here, to
 * SettingsViewModel.setSearchEngine.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetSearchEngineRef(private val viewModel: SettingsViewModel) : (String) -> Unit {

    override fun invoke(value: String) = viewModel.setSearchEngine(value)
}
