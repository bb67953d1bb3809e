/*
 * Exposes setDocumentRemoveBackground as a (Boolean) -> Unit value, so invoking it forwards the
 * flag to the held view model.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetDocumentRemoveBackgroundRef(private val viewModel: SettingsViewModel) :
    (Boolean) -> Unit {

    override fun invoke(value: Boolean) = viewModel.setDocumentRemoveBackground(value)
}
