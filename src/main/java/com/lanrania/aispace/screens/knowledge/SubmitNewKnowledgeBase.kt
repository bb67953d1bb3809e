/*
 * Trims the description draft, replaces it with the default string when it is blank and reads the
 * model draft. It then creates the knowledge base through the repository and hands the result to
 * onCreated.
 */
package com.lanrania.aispace.screens.knowledge

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lanrania.aispace.R
import com.lanrania.aispace.data.Repository

// Creates a knowledge base, falling back to the default description when none was entered.
internal suspend fun submitNewKnowledgeBase(
    repo: Repository,
    newName: String,
    onCreated: (com.lanrania.aispace.data.KnowledgeBaseDto) -> Unit,
    newDescriptionDraft: MutableState<String>,
    hintDefault: Context,
    newModelDraft: MutableState<String>
) {
    var desc = readDescription(newDescriptionDraft).trim()
    // For example, a draft of "   " trims to "" and so gets the default description.
    if (desc.isBlank()) {
        desc = hintDefault.getString(R.string.knowledge_new_description_default)
    }
    val modelRef = readModelRef(newModelDraft)
    val created = repo.createKnowledgeBase(newName, desc, modelRef)
    // The callback only runs if createKnowledgeBase returns without throwing.
    onCreated(created)
}
