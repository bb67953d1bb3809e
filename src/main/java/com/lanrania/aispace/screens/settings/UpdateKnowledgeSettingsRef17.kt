/*
 * Behaves the same as UpdateKnowledgeSettingsRef16: it passes the given KnowledgeSettings
 * transform, without calling it, straight to SettingsViewModel.updateKnowledgeSettings on the held
 * instance.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.data.KnowledgeSettings
import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class UpdateKnowledgeSettingsRef17(private val viewModel: SettingsViewModel) :
    ((KnowledgeSettings) -> KnowledgeSettings) -> Unit {

    override fun invoke(update: (KnowledgeSettings) -> KnowledgeSettings) = viewModel.updateKnowledgeSettings(update)
}
