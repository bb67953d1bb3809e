/*
 * Passes each count, unchecked here, to setSearchResultCount through an (Int) -> Unit callback on
 * the held SettingsViewModel.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetSearchResultCountRef(private val viewModel: SettingsViewModel) : (Int) -> Unit {

    override fun invoke(count: Int) = viewModel.setSearchResultCount(count)
}
