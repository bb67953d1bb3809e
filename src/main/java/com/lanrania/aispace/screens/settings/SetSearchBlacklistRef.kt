/*
 * Hands the list as received, empty ones included and without copying here, to setSearchBlacklist
 * through a (List<String>) -> Unit callback.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetSearchBlacklistRef(private val viewModel: SettingsViewModel) : (List<String>) -> Unit {

    override fun invoke(value: List<String>) = viewModel.setSearchBlacklist(value)
}
