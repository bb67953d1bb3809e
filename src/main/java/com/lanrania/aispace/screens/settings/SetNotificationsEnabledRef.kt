/*
 * A (Boolean) -> Unit callback that sends each flag unchanged to
 * SettingsViewModel.setNotificationsEnabled on the held instance.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetNotificationsEnabledRef(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {

    override fun invoke(value: Boolean) = viewModel.setNotificationsEnabled(value)
}
