package com.lanrania.aispace.screens.settings.sections

// Click handler of a provider list item that selects that provider
internal fun providerSelectItemAction(
    onServiceProviderChange: (String) -> Unit,
    provider: String
): () -> Unit = { onServiceProviderChange(provider) }
