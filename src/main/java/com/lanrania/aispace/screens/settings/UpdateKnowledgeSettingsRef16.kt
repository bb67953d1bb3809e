/*
 * Takes a KnowledgeSettings-to-KnowledgeSettings transform rather than a value and hands it,
 * uncalled, to SettingsViewModel.updateKnowledgeSettings; this class never invokes the transform
 * itself.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.data.KnowledgeSettings
import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class UpdateKnowledgeSettingsRef16(private val viewModel: SettingsViewModel) :
    ((KnowledgeSettings) -> KnowledgeSettings) -> Unit {

    override fun invoke(update: (KnowledgeSettings) -> KnowledgeSettings) = viewModel.updateKnowledgeSettings(update)
}
