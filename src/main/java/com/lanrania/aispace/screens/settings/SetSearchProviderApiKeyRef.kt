/*
 * A (String, String) -> Unit callback that passes provider and apiKey, in that order and
 * unchanged, to SettingsViewModel.setSearchProviderApiKey; both are plain strings, so callers must
 * keep the order.
 */
package com.lanrania.aispace.screens.settings

import com.lanrania.aispace.viewmodel.SettingsViewModel

internal class SetSearchProviderApiKeyRef(private val viewModel: SettingsViewModel) :
    (String, String) -> Unit {

    override fun invoke(provider: String, apiKey: String) =
            viewModel.setSearchProviderApiKey(provider, apiKey)
}
