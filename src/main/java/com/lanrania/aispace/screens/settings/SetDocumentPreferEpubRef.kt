/*
 * A (Boolean) -> Unit callback that passes every flag, unchanged, to
 * SettingsViewModel.setDocumentPreferEpub on the held instance.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetDocumentPreferEpubRef(private val viewModel: SettingsViewModel) :
    (Boolean) -> Unit {

    override fun invoke(value: Boolean) = viewModel.setDocumentPreferEpub(value)
}
