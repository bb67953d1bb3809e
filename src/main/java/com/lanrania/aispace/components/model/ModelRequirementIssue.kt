package com.lanrania.aispace.components.model

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lanrania.aispace.R

/** What keeps a feature from its model: none is chosen, or its provider has no API key. */
sealed class ModelRequirementIssue {
    data object MissingModel : ModelRequirementIssue()
    data class MissingApiKey(val provider: String) : ModelRequirementIssue()
}

/** Tells what the feature's model is missing. */
@Composable
fun ModelRequirementDialog(issue: ModelRequirementIssue, onDismiss: () -> Unit) {
    val (title, message) = when (issue) {
        ModelRequirementIssue.MissingModel ->
            stringResource(R.string.model_requirement_missing_model_title) to stringResource(R.string.model_requirement_missing_model_message)
        is ModelRequirementIssue.MissingApiKey ->
            stringResource(R.string.model_requirement_missing_api_key_title) to stringResource(R.string.model_requirement_missing_api_key_message, issue.provider)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_done)) } }
    )
}
