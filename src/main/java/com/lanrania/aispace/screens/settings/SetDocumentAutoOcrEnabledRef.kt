/*
 * Wraps the held SettingsViewModel as a (Boolean) -> Unit callback that passes each flag straight
 * to setDocumentAutoOcrEnabled.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetDocumentAutoOcrEnabledRef(private val viewModel: SettingsViewModel) :
    (Boolean) -> Unit {

    override fun invoke(value: Boolean) = viewModel.setDocumentAutoOcrEnabled(value)
}
