/*
 * Behaves the same as UpdateKnowledgeSettingsRef16: it forwards the KnowledgeSettings transform
 * function uncalled to SettingsViewModel.updateKnowledgeSettings, adding no logic of its own.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.data.KnowledgeSettings
import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class UpdateKnowledgeSettingsRef18(private val viewModel: SettingsViewModel) :
    ((KnowledgeSettings) -> KnowledgeSettings) -> Unit {

    override fun invoke(update: (KnowledgeSettings) -> KnowledgeSettings) = viewModel.updateKnowledgeSettings(update)
}
