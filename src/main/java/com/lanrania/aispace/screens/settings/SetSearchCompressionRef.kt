/*
 * A (String) -> Unit callback that passes each compression value, unchecked here, to
 * SettingsViewModel.setSearchCompression.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetSearchCompressionRef(private val viewModel: SettingsViewModel) : (String) -> Unit {

    override fun invoke(value: String) = viewModel.setSearchCompression(value)
}
