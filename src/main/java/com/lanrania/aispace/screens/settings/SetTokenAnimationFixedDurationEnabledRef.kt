/*
 * A (Boolean) -> Unit callback that forwards each flag unchanged to
 * SettingsViewModel.setTokenAnimationFixedDurationEnabled; the duration itself goes through the
 * separate (Int) callback in SetTokenAnimationFixedDurationMsRef.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetTokenAnimationFixedDurationEnabledRef(private val viewModel: SettingsViewModel) :
    (Boolean) -> Unit {

    override fun invoke(value: Boolean) =
            viewModel.setTokenAnimationFixedDurationEnabled(value)
}
