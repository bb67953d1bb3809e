/*
 * Behaves the same as UpdateKnowledgeSettingsRef16: it wraps the held SettingsViewModel so that
 * each transform it receives goes, uncalled, to updateKnowledgeSettings.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.data.KnowledgeSettings
import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class UpdateKnowledgeSettingsRef19(private val viewModel: SettingsViewModel) :
    ((KnowledgeSettings) -> KnowledgeSettings) -> Unit {

    override fun invoke(update: (KnowledgeSettings) -> KnowledgeSettings) = viewModel.updateKnowledgeSettings(update)
}
