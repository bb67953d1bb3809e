/*
 * Passes each day count, zero or negative included since nothing checks it here, to
 * setGlobalMemoryRetentionDays through an (Int) -> Unit callback.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetGlobalMemoryRetentionDaysRef(private val viewModel: SettingsViewModel) :
    (Int) -> Unit {

    override fun invoke(days: Int) = viewModel.setGlobalMemoryRetentionDays(days)
}
