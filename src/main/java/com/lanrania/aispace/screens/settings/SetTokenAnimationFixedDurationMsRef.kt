/*
 * Forwards each millisecond value, zero or negative included since nothing checks it here, to
 * setTokenAnimationFixedDurationMs through an (Int) -> Unit callback.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetTokenAnimationFixedDurationMsRef(private val viewModel: SettingsViewModel) :
    (Int) -> Unit {

    override fun invoke(ms: Int) = viewModel.setTokenAnimationFixedDurationMs(ms)
}
