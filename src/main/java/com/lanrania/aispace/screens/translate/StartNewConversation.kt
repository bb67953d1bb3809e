/*
 * Creates a fresh translation conversation titled with the localized "new translation" string. It
 * then clears both text fields and switches back to the source panel. The new id is reported to
 * the caller last, after that UI state has been reset.
 */
package com.lanrania.aispace.screens.translate

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lanrania.aispace.R
import com.lanrania.aispace.data.Repository

internal suspend fun startNewConversation(
    repository: Repository,
    assistantId: String,
    context: Context,
    onCurrentConversationChange: (String) -> Unit,
    sourceText: MutableState<String>,
    translatedText: MutableState<String>,
    activePanel: MutableState<TranslationPanel>
) {
    val newConversationId = createTranslationConversation(
        repository = repository,
        assistantId = assistantId,
        title = context.getString(R.string.translation_new)
    )
    sourceText.value = ""
    translatedText.value = ""
    activePanel.value = TranslationPanel.Source
    onCurrentConversationChange(newConversationId)
}
