/*
 * Holds single shared instances of composable lambdas, icons and text labels, that settings
 * screens pass into slot parameters. Each val is created once, when the object is first accessed,
 * so every caller receives the same lambda instance on every recomposition. Text lambdas call
 * stringResource inside their body, so each string is looked up when the lambda composes and
 * follows the current configuration. The receiver type of each lambda matches the slot it fits:
 * RowScope for button content, ColumnScope for column content, LazyItemScope for lazy list items,
 * and no receiver for plain icon or label slots.
 */
package com.lanrania.aispace.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lanrania.aispace.R
import com.lanrania.aispace.components.settings.SettingsSectionCard

// Shared, non-capturing composable lambdas used by the settings tool screens.
internal object ComposableSingletonsSettingsToolScreens {
  /**
   * Every icon lambda passes a null contentDescription, so accessibility services treat the image
   * as decorative and the text beside it has to carry the meaning.
   */
  internal val documentProcessingIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.DocumentScanner, contentDescription = null)
      }

  internal val knowledgeBaseIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Description, contentDescription = null)
      }

  internal val modelManagementIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.CheckCircle, contentDescription = null)
      }

  internal val webSearchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
      }

  /**
   * Draws the same Search image as webSearchIcon, so these two entries show identical icons.
   */
  internal val mcpToolsIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
      }

  /**
   * Shows the same string as addRuleButtonText. This version takes no receiver, so it fits plain
   * slots such as a dialog title rather than button content.
   */
  internal val addRuleText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_search_add_rule))
      }

  internal val rulePlaceholder: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_search_rule_placeholder))
      }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons. A no-receiver lambda such
   * as addRuleText cannot be passed where this type is expected.
   */
  internal val addRuleButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_search_add_rule))
      }

  internal val removeRuleButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_search_remove_rule))
      }

  internal val assistantSettingsIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Person, contentDescription = null)
      }

  /**
   * Draws the same CheckCircle image as modelManagementIcon.
   */
  internal val debugIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.CheckCircle, contentDescription = null)
      }

  internal val modelDownloadIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Backup, contentDescription = null)
      }

  internal val advancedIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Bolt, contentDescription = null)
      }

  internal val aboutIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Info, contentDescription = null)
      }

  internal val allowedExtensionsLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_knowledge_allowed_extensions))
      }

  internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_save))
      }

  internal val commonIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Tune, contentDescription = null)
      }

  internal val translationIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Translate, contentDescription = null)
      }

  internal val toolSettingsIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Extension, contentDescription = null)
      }

  /**
   * The ColumnScope receiver lets this lambda be handed to SettingsSectionCard as its content in
   * inDevelopmentCard. The onSurfaceVariant colour comes from the active MaterialTheme at
   * composition time.
   */
  internal val inDevelopmentText: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_feature_in_development), color =
            MaterialTheme.colorScheme.onSurfaceVariant)
      }

  /**
   * The LazyItemScope receiver allows item { } in a LazyColumn to take this lambda directly. It
   * reads inDevelopmentText only when it is invoked, after the object has finished initialising,
   * so that property is already set.
   */
  internal val inDevelopmentCard: @Composable LazyItemScope.() -> Unit = {
        SettingsSectionCard(content = inDevelopmentText)
      }

  internal val globalMemoryIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Memory, contentDescription = null)
      }

  internal val retentionDaysLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_global_memory_retention_days))
      }

  /**
   * Another RowScope lambda meant for button content. It only supplies the label, and the clearing
   * itself is handled by whatever onClick the caller passes to the button.
   */
  internal val clearAllMemoriesButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_global_memory_clear_all))
      }
}
