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
internal object `ComposableSingletons$SettingsToolScreensKt` {
  /**
   * Each lambda captures nothing and is held in a val, so callers reuse one instance across
   * recompositions. Passing an equal parameter lets Compose skip recomposing the receiving
   * composable. A null contentDescription makes the icon decorative, and accessibility services
   * skip it.
   */
  internal val `lambda$_1289012285`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.DocumentScanner, contentDescription = null)
      }

  internal val `lambda$_1694457684`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Description, contentDescription = null)
      }

  internal val `lambda$1295755834`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.CheckCircle, contentDescription = null)
      }

  internal val `lambda$630479700`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
      }

  /**
   * This has the same body as the Search icon above but is a separate instance. Changing one does
   * not affect the other.
   */
  internal val `lambda$1495154259`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
      }

  internal val `lambda$1460410664`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_search_add_rule))
      }

  internal val `lambda$1453320967`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_search_rule_placeholder))
      }

  /**
   * This is the same text as the no-receiver version above, but it has a RowScope receiver. It
   * fits slots that expect RowScope content, so the two are not interchangeable.
   */
  internal val `lambda$343241854`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_search_add_rule))
      }

  internal val `lambda$1011666297`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_search_remove_rule))
      }

  internal val `lambda$1983052712`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Person, contentDescription = null)
      }

  internal val `lambda$612037969`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.CheckCircle, contentDescription = null)
      }

  internal val `lambda$_1259823760`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Backup, contentDescription = null)
      }

  internal val `lambda$1288635362`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Bolt, contentDescription = null)
      }

  internal val `lambda$112228048`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Info, contentDescription = null)
      }

  internal val `lambda$_398056857`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_knowledge_allowed_extensions))
      }

  internal val `lambda$1422022077`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_save))
      }

  internal val `lambda$2107437705`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Tune, contentDescription = null)
      }

  internal val `lambda$_1258438285`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Translate, contentDescription = null)
      }

  internal val `lambda$2003442153`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Extension, contentDescription = null)
      }

  /**
   * onSurfaceVariant comes from the current theme, so the muted colour follows light and dark
   * schemes.
   */
  internal val `lambda$_255115847`: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_feature_in_development), color =
            MaterialTheme.colorScheme.onSurfaceVariant)
      }

  /**
   * This reuses the ColumnScope body above as the card content, so the in-development notice is
   * defined once. The LazyItemScope receiver lets it be passed directly as a lazy list item.
   */
  internal val `lambda$262326468`: @Composable LazyItemScope.() -> Unit = {
        SettingsSectionCard(content = `lambda$_255115847`)
      }

  internal val `lambda$841415180`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Memory, contentDescription = null)
      }

  /**
   * stringResource is read during composition, so a configuration change that recomposes picks up
   * the new locale's text.
   */
  internal val `lambda$_430610165`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_global_memory_retention_days))
      }

  internal val `lambda$2092891245`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_global_memory_clear_all))
      }
}
