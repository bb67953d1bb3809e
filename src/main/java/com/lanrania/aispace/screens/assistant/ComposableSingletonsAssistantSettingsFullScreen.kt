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
internal object `ComposableSingletons$AssistantSettingsFullScreenKt` {
  /**
   * AutoMirrored flips the arrow in right-to-left layouts. The icon is this lambda's only content,
   * so it carries a spoken description.
   */
  internal val `lambda$-670205833`: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = stringResource(R.string.cd_back))
  }

  /**
   * A null contentDescription makes accessibility services skip this icon, so the text beside it
   * has to convey its meaning.
   */
  internal val `lambda$-1609844847`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Settings, contentDescription = null)
  }

  /**
   * The RowScope receiver lets these labels fill slots that require Row-scoped content. The plain
   * () -> Unit lambdas below cannot stand in for them.
   */
  internal val `lambda$-553272497`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.assistant_confirm_this))
  }

  internal val `lambda$472605546`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.assistant_delete))
  }

  internal val `lambda$2035842145`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_delete))
  }

  internal val `lambda$68037219`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
  }

  /**
   * Same text as the RowScope delete label, but without a receiver, for slots typed as plain
   * composables.
   */
  internal val `lambda$491473384`: @Composable () -> Unit = {
    Text(stringResource(R.string.assistant_delete))
  }

  internal val `lambda$330339501`: @Composable () -> Unit = {
    Text(
        stringResource(R.string.assistant_advanced_settings),
        fontWeight = FontWeight.SemiBold)
  }

  internal val `lambda$1768844621`: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = stringResource(R.string.cd_back))
  }

  /**
   * Decorative like the settings icon: no description is announced.
   */
  internal val `lambda$1252902917`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Tune, contentDescription = null)
  }

  internal val `lambda$1275250158`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Storage, contentDescription = null)
  }

  internal val `lambda$584346189`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Build, contentDescription = null)
  }

  internal val `lambda$-106557780`: @Composable () -> Unit = {
    Icon(Icons.Outlined.TextFields, contentDescription = null)
  }

  internal val `lambda$-797461749`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Memory, contentDescription = null)
  }

  /**
   * This back icon is a separate instance from the other two, so changing one leaves the rest
   * unchanged.
   */
  internal val `lambda$774417869`: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = stringResource(R.string.cd_back))
  }
}
