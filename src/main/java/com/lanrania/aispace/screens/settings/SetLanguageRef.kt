/*
 * A (String) -> Unit callback that forwards each language value unchanged to
 * SettingsViewModel.setLanguage.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetLanguageRef(private val viewModel: SettingsViewModel) : (String) -> Unit {

    override fun invoke(value: String) = viewModel.setLanguage(value)
}
