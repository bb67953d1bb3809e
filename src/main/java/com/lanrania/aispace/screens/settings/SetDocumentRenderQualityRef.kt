/*
 * Forwards each render-quality string, unvalidated here, to
 * SettingsViewModel.setDocumentRenderQuality through a (String) -> Unit callback.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetDocumentRenderQualityRef(private val viewModel: SettingsViewModel) :
    (String) -> Unit {

    override fun invoke(value: String) = viewModel.setDocumentRenderQuality(value)
}
