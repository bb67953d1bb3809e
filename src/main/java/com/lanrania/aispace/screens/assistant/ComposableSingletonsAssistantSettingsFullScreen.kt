/*
 * Holds fixed Compose lambdas for back icons, section icons, button labels and titles that the
 * assistant settings screens pass into slot parameters. Each value is built once, when the object
 * is first used, so callers receive the same lambda instance on every recomposition. Back icons
 * read their content description from cd_back. Section icons pass null, which marks them as
 * decorative for accessibility. Labels call stringResource during composition, so they follow the
 * current locale and configuration.
 */
package com.lanrania.aispace.screens.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.lanrania.aispace.R

// Shared, capture-free composable lambdas used by the assistant settings screens.
internal object ComposableSingletonsAssistantSettingsFullScreen {
  /**
   * settingsBackIcon, sectionBackIcon and advancedBackIcon draw identical content, but they are
   * separate values, so editing one leaves the other two unchanged.
   */
  internal val settingsBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = stringResource(R.string.cd_back))
  }

  internal val advancedSettingsIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Settings, contentDescription = null)
  }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons, so these four label
   * lambdas fit only where a RowScope content lambda is expected.
   */
  internal val confirmThisButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.assistant_confirm_this))
  }

  internal val deleteAssistantButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.assistant_delete))
  }

  internal val deleteButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_delete))
  }

  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
  }

  /**
   * Shows the same string as deleteAssistantButtonText but has no RowScope receiver, so it fits
   * plain title slots.
   */
  internal val deleteAssistantTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.assistant_delete))
  }

  /**
   * The SemiBold weight is set inside the lambda, so it overrides the weight of any surrounding
   * text style.
   */
  internal val advancedSettingsTitle: @Composable () -> Unit = {
    Text(
        stringResource(R.string.assistant_advanced_settings),
        fontWeight = FontWeight.SemiBold)
  }

  internal val sectionBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = stringResource(R.string.cd_back))
  }

  internal val modelSectionIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Tune, contentDescription = null)
  }

  internal val knowledgeSectionIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Storage, contentDescription = null)
  }

  internal val mcpSectionIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Build, contentDescription = null)
  }

  internal val promptSectionIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.TextFields, contentDescription = null)
  }

  internal val memorySectionIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Memory, contentDescription = null)
  }

  internal val advancedBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = stringResource(R.string.cd_back))
  }
}
