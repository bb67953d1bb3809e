package com.lanrania.aispace.screens.settings.sections

// Click handler that selects the given service provider
internal fun providerSelectAction(
    onServiceProviderChange: (String) -> Unit,
    provider: String
): () -> Unit = { onServiceProviderChange(provider) }
