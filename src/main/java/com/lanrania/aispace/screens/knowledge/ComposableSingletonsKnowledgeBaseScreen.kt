/*
 * Holds fixed composable lambdas (titles, field labels, button labels and icons) that a knowledge
 * base screen can pass into slot parameters instead of building new lambdas inline. Each value is
 * created once when its enclosing object is first accessed, and the same instance is returned on
 * every later read. Every label text is looked up with stringResource when the lambda runs during
 * composition, not when it is created, so a change of locale or configuration still shows the
 * current string. Error tints are also read from MaterialTheme at that moment and follow the
 * active color scheme.
 */
package com.lanrania.aispace.screens.knowledge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.lanrania.aispace.R
import com.lanrania.aispace.ui.theme.AppDimens

/**
 * Static composable lambdas (titles, labels, icons and button contents)
 * used by the knowledge base screen. None of them capture any state.
 */
object ComposableSingletons {
  /**
   * Groups the lambdas under one nested object; being internal, each value can be reached from
   * anywhere in this module through ComposableSingletons.KnowledgeBaseScreenKt.
   */
  object KnowledgeBaseScreenKt {
    /**
     * Emits nothing, for a slot that needs a composable value but should show no content.
     */
    internal val noopContent: @Composable () -> Unit = {}

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so the icon, a
     * spacingS-wide gap and the label sit in one row; the icon has no description because the text
     * beside it already names the action.
     */
    internal val createButtonContent: @Composable RowScope.() -> Unit =
      @Composable {
        Icon(Icons.Default.Add, contentDescription = null)
        Spacer(Modifier.width(AppDimens.spacingS))
        Text(stringResource(R.string.knowledge_create))
      }

    /**
     * Unlike deleteErrorIcon, this icon has a content description, so accessibility services
     * announce it; its error tint comes from the current theme.
     */
    internal val deleteTitleIcon: @Composable () -> Unit =
      @Composable {
        Icon(
          Icons.Outlined.Delete,
          stringResource(R.string.knowledge_delete_title),
          tint = MaterialTheme.colorScheme.error,
        )
      }

    /**
     * Shows the same string as deleteItemsTitleText, but the two are separate values, so changing
     * one leaves the other unchanged.
     */
    internal val deleteTitleText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_delete_title))
      }

    internal val deleteButtonText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_delete))
      }

    internal val cancelButtonText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_cancel))
      }

    /**
     * Uses SemiBold weight, while nameText and descriptionText use the default weight of the
     * surrounding text style.
     */
    internal val createSemiBoldText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_create), fontWeight = FontWeight.SemiBold)
      }

    /**
     * Resolves the same resource as settingsNameText, just as descriptionText matches
     * settingsDescriptionText.
     */
    internal val nameText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_name))
      }

    internal val descriptionText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_description))
      }

    internal val createCancelText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_cancel))
      }

    internal val createActionText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_create))
      }

    internal val deleteItemsButtonText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_delete))
      }

    internal val deleteItemsCancelText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_cancel))
      }

    internal val deleteItemsTitleText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_delete_title))
      }

    /**
     * Reads the generic delete message resource, which takes no format arguments, so the text does
     * not name the items being deleted.
     */
    internal val deleteMessageText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_delete_message_generic))
      }

    internal val settingsSemiBoldText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_settings), fontWeight = FontWeight.SemiBold)
      }

    internal val settingsNameText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_name))
      }

    internal val settingsDescriptionText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_description))
      }

    internal val settingsCancelText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_cancel))
      }

    internal val saveButtonText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_save))
      }

    /**
     * Has a RowScope receiver like the other button labels, but draws its text in the theme error
     * color rather than the button content color.
     */
    internal val deleteTitleErrorButtonText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_delete_title), color = MaterialTheme.colorScheme.error)
      }

    internal val searchSemiBoldText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_search), fontWeight = FontWeight.SemiBold)
      }

    /**
     * The only label here in Bold weight; the other emphasized texts use SemiBold.
     */
    internal val knowledgeTitle: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_title), fontWeight = FontWeight.Bold)
      }

    /**
     * The description comes from the cd_open_drawer resource, so screen readers announce the menu
     * icon by that string.
     */
    internal val openDrawerIcon: @Composable () -> Unit =
      @Composable {
        Icon(Icons.Outlined.Menu, stringResource(R.string.cd_open_drawer))
      }

    /**
     * Uses the same auto-mirrored arrow as backIcon but a different description resource,
     * knowledge_back_to_list instead of cd_back.
     */
    internal val backToListIcon: @Composable () -> Unit =
      @Composable {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.knowledge_back_to_list))
      }

    internal val searchIcon: @Composable () -> Unit =
      @Composable {
        Icon(Icons.Outlined.Search, stringResource(R.string.knowledge_search))
      }

    internal val settingsIcon: @Composable () -> Unit =
      @Composable {
        Icon(Icons.Outlined.Settings, stringResource(R.string.knowledge_settings))
      }

    /**
     * Auto-mirroring does not apply here: Download has a fixed direction, and only the ArrowBack
     * icons in this object are taken from the AutoMirrored set.
     */
    internal val batchDownloadIcon: @Composable () -> Unit =
      @Composable {
        Icon(Icons.Default.Download, stringResource(R.string.knowledge_batch_download))
      }

    internal val batchReindexIcon: @Composable () -> Unit =
      @Composable {
        Icon(Icons.Outlined.Refresh, stringResource(R.string.knowledge_batch_reindex))
      }

    internal val deleteActionIcon: @Composable () -> Unit =
      @Composable {
        Icon(Icons.Outlined.Delete, stringResource(R.string.action_delete))
      }

    /**
     * Shows the same glyph as batchDownloadIcon but with a null description, so screen readers
     * skip it; the same holds for refreshIcon against batchReindexIcon.
     */
    internal val downloadIcon: @Composable () -> Unit =
      @Composable {
        Icon(Icons.Default.Download, contentDescription = null)
      }

    internal val refreshIcon: @Composable () -> Unit =
      @Composable {
        Icon(Icons.Outlined.Refresh, contentDescription = null)
      }

    internal val selectAllIcon: @Composable () -> Unit =
      @Composable {
        Icon(Icons.Outlined.SelectAll, contentDescription = null)
      }

    /**
     * Same glyph and tint as deleteTitleIcon, but with a null description, so accessibility
     * services skip it.
     */
    internal val deleteErrorIcon: @Composable () -> Unit =
      @Composable {
        Icon(
          Icons.Outlined.Delete,
          null,
          tint = MaterialTheme.colorScheme.error,
        )
      }

    /**
     * Each dialog gets its own save and cancel label values (note, url, folder), even though they
     * resolve to the same shared action_save and action_cancel resources.
     */
    internal val noteSaveText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_save))
      }

    internal val noteCancelText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_cancel))
      }

    internal val newNoteText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_new_note))
      }

    internal val noteTitleText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_note_title))
      }

    internal val noteContentText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_note_content))
      }

    internal val urlSaveText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_save))
      }

    internal val urlCancelText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_cancel))
      }

    internal val addUrlText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_add_url))
      }

    internal val urlText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_url))
      }

    /**
     * Uses the knowledge_crawl resource instead of a generic action string, unlike the other
     * confirm button labels.
     */
    internal val crawlButtonText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_crawl))
      }

    internal val crawlCancelText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_cancel))
      }

    internal val crawlSiteText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_crawl_site))
      }

    internal val crawlUrlText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_url))
      }

    internal val folderSaveText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_save))
      }

    internal val folderCancelText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_cancel))
      }

    internal val newFolderText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_new_folder))
      }

    internal val folderNameText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_folder_name))
      }

    /**
     * This label and keepBothText both have RowScope receivers, so either can fill a button
     * content slot.
     */
    internal val overwriteConfirmText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_overwrite_confirm))
      }

    internal val keepBothText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_keep_both))
      }

    internal val overwriteTitleText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_overwrite_title))
      }

    internal val deleteItemButtonText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_delete))
      }

    internal val itemActionsCancelText: @Composable RowScope.() -> Unit =
      @Composable {
        Text(stringResource(R.string.action_cancel))
      }

    /**
     * Reads knowledge_item_delete_title, a different resource from the knowledge_delete_title used
     * by the other delete titles.
     */
    internal val itemDeleteTitleText: @Composable () -> Unit =
      @Composable {
        Text(stringResource(R.string.knowledge_item_delete_title))
      }

    /**
     * backIcon, searchBackIcon and settingsBackIcon draw the same mirrored arrow with the cd_back
     * description; since each is a separate value, editing one does not change the others.
     */
    internal val backIcon: @Composable () -> Unit =
      @Composable {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.cd_back))
      }

    internal val searchBackIcon: @Composable () -> Unit =
      @Composable {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.cd_back))
      }

    /**
     * Like every value in this object, this icon reads no state, so it shows the same arrow and
     * description every time it runs.
     */
    internal val settingsBackIcon: @Composable () -> Unit =
      @Composable {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.cd_back))
      }
  }
}
