package com.lanrania.aispace.screens.settings.sections

import androidx.compose.runtime.MutableState

// Remembers the provider to delete and opens the delete confirmation
internal fun providerDeleteAction(
    provider: String,
    providerToDelete: MutableState<String>,
    showDeleteConfirm: MutableState<Boolean>
): () -> Unit = {
    providerToDelete.value = provider
    showDeleteConfirm.value = true
}
