/*
 * Builds the navigation drawer's Compose pieces: a footer row showing the app icon and name with a
 * settings button, and a primary section of tappable entries. Part of that section can collapse
 * behind an animated height. DrawerPrimarySection lays out rows through the private
 * DrawerEntryItem and DrawerEmojiEntryItem, which share one selection style: a tinted rounded
 * background plus a leading accent bar drawn behind the content. Callers own all selection state
 * and navigation, passing booleans and click lambdas in. The only state kept here is the height
 * animation.
 */
package com.lanrania.aispace.screens.drawer

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.UnfoldLess
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.lanrania.aispace.R
import com.lanrania.aispace.components.AssistantEmojiIcon
import com.lanrania.aispace.ui.theme.AppDimens

/**
 * Both the whole row and the trailing IconButton call onSettingClick, so a tap anywhere on the
 * footer opens settings. When selected is true, the row background, icon tile and icon tint all
 * switch to primary-based colors.
 */
@Composable
fun DrawerUserFooter(
    onSettingClick: () -> Unit,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Selected gives primaryContainer at half alpha; otherwise the row has no fill, and only the
    // icon tile and text show.
    val footerBackground = if (selected) {
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
    } else {
        Color.Transparent
    }

    // The padding comes before heightIn, clickable and background, so the touch area and rounded
    // fill start inside the horizontal screen padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = AppDimens.screenPadding)
            .heightIn(min = 52.dp)
            .clickable(
                onClick = { onSettingClick() },
            )
            .background(
                color = footerBackground,
                shape = MaterialTheme.shapes.medium,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This Row has no inner horizontal padding, so spacers give the icon tile its leading and
        // trailing gap.
        Spacer(modifier = Modifier.width(AppDimens.spacingM))
        // The 36dp icon tile is filled with primary when selected and has no border. Otherwise it
        // is filled with surfaceVariant and has a 1dp outline border.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(MaterialTheme.shapes.small)
                .background(
                    color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                    shape = MaterialTheme.shapes.small,
                )
                .then(
                    if (selected) {
                        // Modifier.then(Modifier) leaves the chain unchanged, so the selected tile
                        // gets no border.
                        Modifier
                    } else {
                        Modifier.border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.outline,
                            shape = MaterialTheme.shapes.small,
                        )
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
                // The image fills the tile and is cropped, and then the graphics layer enlarges
                // it. The clip on the enclosing Box trims whatever the scaling pushes past the
                // tile's rounded bounds.
                Image(
                    painter = painterResource(R.drawable.ic_launcher_foreground),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Scaling by 1.5 in the layer leaves the measured size alone. The 36dp
                            // tile therefore shows roughly the central 24dp (36 / 1.5) of the
                            // drawable.
                            scaleX = 1.5f
                            scaleY = 1.5f
                        },
                    contentScale = ContentScale.Crop,
                )
        }
        Spacer(modifier = Modifier.width(AppDimens.spacingM))
        // weight(1f) takes all width left over after the tile, so the settings button stays pinned
        // to the end. Long names are cut to one ellipsized line.
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            fontWeight = FontWeight.Medium,
        )
        // The IconButton handles its own clicks and calls the same callback. Its tint follows the
        // footer's selected flag.
        IconButton(onClick = onSettingClick) {
            Icon(
                imageVector = Icons.Outlined.Settings,
                contentDescription = stringResource(R.string.settings_title),
                tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Search, Chat and the assistant row are always visible. The next four entries, plus Remote
 * Terminal when showRemoteTerminal is true, sit inside a Box whose height animates between one row
 * and the full list. The collapse toggle row stays anchored at that Box's bottom. A divider is
 * emitted after the Column as a second root node, so where it lands depends on the caller's parent
 * layout. Chat is always rendered with selected = false.
 */
@Composable
fun DrawerPrimarySection(
    isCollapsed: Boolean,
    onToggleCollapse: () -> Unit,
    onChatClick: () -> Unit,
    onSearchClick: () -> Unit,
    onAssistantListClick: () -> Unit,
    onKnowledgeBaseClick: () -> Unit,
    onImageGenerationClick: () -> Unit,
    onTranslationClick: () -> Unit,
    onFilesClick: () -> Unit,
    onRemoteTerminalClick: () -> Unit,
    chatSelected: Boolean,
    searchSelected: Boolean,
    assistantSelected: Boolean,
    knowledgeBaseSelected: Boolean,
    imageGenerationSelected: Boolean,
    translationSelected: Boolean,
    filesSelected: Boolean,
    remoteTerminalSelected: Boolean,
    showRemoteTerminal: Boolean,
    assistantName: String,
    assistantEmoji: String,
) {
    // This matches the 52dp minimum row height, so when fully collapsed the animated Box has room
    // only for the toggle row.
    val collapsedHeight = 52.dp
    val spacing = 2.dp
    // Counts only the entries inside the collapsible Box: four fixed ones, plus Remote Terminal
    // when it is shown. It must stay in step with the conditional entry further down.
    val itemCount = if (showRemoteTerminal) 5 else 4
    // Height of all collapsible entries plus the collapse toggle row
    val expandedHeight = itemCount * collapsedHeight + (itemCount - 1) * spacing + spacing + collapsedHeight
    // Worked numbers: with the terminal shown, 5*52 + 4*2 + 2 + 52 = 322dp; without it, 4*52 + 3*2
    // + 2 + 52 = 268dp. The sum matches the drawn layout only while rows stay 52dp tall and the
    // 2dp literal equals the inner Column's AppDimens.spacingXxs spacing.
    val targetHeight = if (isCollapsed) collapsedHeight else expandedHeight
    // Each change of isCollapsed starts a 180ms tween toward the new target. Recomposition during
    // the tween reads the in-between height from this delegated state.
    val animatedHeight by animateDpAsState(
        targetValue = targetHeight,
        animationSpec = tween(durationMillis = 180),
        label = "drawerPrimaryHeight",
    )
    // This is the amount of expanded content currently hidden, never negative. For example, when
    // collapsing from 268dp and animatedHeight is 160dp, it is 108dp. When fully collapsed it is
    // 216dp, which the 52dp-tall Box then limits through its constraints.
    val clipHeight = if (expandedHeight > animatedHeight) expandedHeight - animatedHeight else 0.dp

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppDimens.screenPadding, vertical = AppDimens.spacingXxs),
        verticalArrangement = Arrangement.spacedBy(AppDimens.spacingXxs),
    ) {

        // Search passes a surfaceVariant backgroundColor, so its row looks filled even when it is
        // not selected.
        DrawerEntryItem(
            title = stringResource(R.string.drawer_search),
            icon = Icons.Outlined.Search,
            iconBackground = MaterialTheme.colorScheme.surfaceVariant,
            iconTint = MaterialTheme.colorScheme.onSurfaceVariant,
            onClick = onSearchClick,
            selected = searchSelected,
            bordered = true,
            backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
        )
        // Chat uses a primary-filled icon tile with no border, which sets it apart from the
        // outlined tiles of the other entries.
        DrawerEntryItem(
            title = stringResource(R.string.drawer_chat),
            icon = Icons.Filled.AutoAwesome,
            iconBackground = MaterialTheme.colorScheme.primary,
            iconTint = MaterialTheme.colorScheme.onPrimary,
            onClick = onChatClick,
            selected = false,
            bordered = false,
        )
        // The assistant row shows the caller's emoji and name instead of a vector icon, using the
        // same selection styling.
        DrawerEmojiEntryItem(
            name = assistantName,
            emoji = assistantEmoji,
            onClick = onAssistantListClick,
            selected = assistantSelected,
        )

        // clipToBounds cuts off any of the inner Column that extends past animatedHeight. TopStart
        // alignment keeps the entries anchored to the top, so they disappear from the bottom up as
        // the Box shrinks.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(animatedHeight)
                .clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(AppDimens.spacingXxs),
            ) {
                DrawerEntryItem(
                    title = stringResource(R.string.drawer_knowledge_base),
                    icon = Icons.Filled.Book,
                    iconBackground = MaterialTheme.colorScheme.surfaceVariant,
                    iconTint = MaterialTheme.colorScheme.onSurfaceVariant,
                    onClick = onKnowledgeBaseClick,
                    selected = knowledgeBaseSelected,
                    bordered = true,
                )
                DrawerEntryItem(
                    title = stringResource(R.string.drawer_image_generation),
                    icon = Icons.Filled.Collections,
                    iconBackground = MaterialTheme.colorScheme.surfaceVariant,
                    iconTint = MaterialTheme.colorScheme.onSurfaceVariant,
                    onClick = onImageGenerationClick,
                    selected = imageGenerationSelected,
                    bordered = true,
                )
                DrawerEntryItem(
                    title = stringResource(R.string.drawer_translation),
                    icon = Icons.Filled.Translate,
                    iconBackground = MaterialTheme.colorScheme.surfaceVariant,
                    iconTint = MaterialTheme.colorScheme.onSurfaceVariant,
                    onClick = onTranslationClick,
                    selected = translationSelected,
                    bordered = true,
                )
                DrawerEntryItem(
                    title = stringResource(R.string.drawer_files),
                    icon = Icons.Filled.Folder,
                    iconBackground = MaterialTheme.colorScheme.surfaceVariant,
                    iconTint = MaterialTheme.colorScheme.onSurfaceVariant,
                    onClick = onFilesClick,
                    selected = filesSelected,
                    bordered = true,
                )
                // Adding or removing entries here changes the real layout height. itemCount above
                // must match, or the expanded Box will clip entries or leave a gap.
                if (showRemoteTerminal) {
                    DrawerEntryItem(
                        title = stringResource(R.string.drawer_remote_terminal),
                        icon = Icons.Filled.Code,
                        iconBackground = MaterialTheme.colorScheme.surfaceVariant,
                        iconTint = MaterialTheme.colorScheme.onSurfaceVariant,
                        onClick = onRemoteTerminalClick,
                        selected = remoteTerminalSelected,
                        bordered = true,
                    )
                }
            }

            // Covers the entries that are being hidden while the section collapses
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(clipHeight)
                    .align(Alignment.BottomStart)
                    .background(MaterialTheme.colorScheme.background),
            )

            // Declared after the entries and the cover, so it draws on top of both. Alignment to
            // BottomStart keeps it on the animated Box's lower edge, which makes it the only
            // visible row when collapsed. Its label and icon switch between expand and collapse,
            // and muted dims its text.
            DrawerEntryItem(
                title = if (isCollapsed) stringResource(R.string.drawer_expand) else stringResource(R.string.drawer_collapse),
                icon = if (isCollapsed) Icons.Filled.UnfoldMore else Icons.Filled.UnfoldLess,
                iconBackground = MaterialTheme.colorScheme.surfaceVariant,
                iconTint = MaterialTheme.colorScheme.onSurfaceVariant,
                onClick = onToggleCollapse,
                selected = false,
                bordered = true,
                muted = true,
                modifier = Modifier.align(Alignment.BottomStart),
            )
        }
    }
    // The divider is emitted after the Column, not inside it, so it never animates with the
    // section.
    HorizontalDivider(
        modifier = Modifier
            .padding(
                horizontal = AppDimens.screenPadding,
                vertical = AppDimens.spacingS
            ),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/**
 * The row background is chosen by priority: selected gives translucent primaryContainer, then a
 * non-null backgroundColor, otherwise transparent. Only a selected row gets the accent bar.
 */
@Composable
private fun DrawerEntryItem(
    title: String,
    icon: ImageVector,
    iconBackground: Color,
    iconTint: Color,
    onClick: () -> Unit,
    selected: Boolean,
    bordered: Boolean,
    backgroundColor: Color? = null,
    muted: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The accent bar is 3dp wide and starts 20% down the row. It spans 60% of the height, leaving
    // equal 20% margins above and below. On a 52dp row the inset is 10.4dp and the bar is 31.2dp
    // tall.
    val accentWidth = 3.dp
    val accentVerticalInset = 0.2f
    val accentHeightFraction = 0.6f
    val indicatorColor = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent
    val rowBackground = when {
        selected -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
        backgroundColor != null -> backgroundColor
        else -> Color.Transparent
    }
    val textColor = if (muted) {
        MaterialTheme.colorScheme.onSurfaceVariant
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    // clickable comes before padding, so the whole row, including its horizontal padding, responds
    // to taps. drawBehind also comes before padding, so it measures the full row and draws the bar
    // at x = 0 on the leading edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(
                onClick = onClick,
            )
            .background(
                color = rowBackground,
                shape = MaterialTheme.shapes.medium,
            )
            // Selection accent bar on the leading edge
            .drawBehind {
                // An unselected row has a fully transparent indicator color, and this check skips
                // drawing the bar entirely. The 6f corner radius is in pixels, not dp.
                if (indicatorColor.alpha > 0f) {
                    val barWidth = accentWidth.toPx()
                    val verticalInset = size.height * accentVerticalInset
                    val barHeight = size.height * accentHeightFraction
                    drawRoundRect(
                        color = indicatorColor,
                        topLeft = Offset(0f, verticalInset),
                        size = Size(barWidth, barHeight),
                        cornerRadius = CornerRadius(6f, 6f),
                    )
                }
            }
            .padding(horizontal = AppDimens.spacingM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 36dp icon tile uses the caller's background color. The optional 1dp outline border
        // depends on bordered. Unlike the footer's tile, this one has no clip.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(
                    color = iconBackground,
                    shape = MaterialTheme.shapes.small,
                )
                .then(
                    if (bordered) {
                        Modifier.border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.outline,
                            shape = MaterialTheme.shapes.small,
                        )
                    } else {
                        Modifier
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null because the title Text beside the icon already gives the
            // row's label.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = iconTint,
            )
        }
        Spacer(modifier = Modifier.width(AppDimens.spacingM))
        Text(
            text = title,
            style = MaterialTheme.typography.bodyLarge,
            color = textColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/**
 * Repeats DrawerEntryItem's accent bar and selection background, with the same 0.2 / 0.6
 * proportions and 0.35 alpha. It has no backgroundColor, muted or modifier parameters, so its text
 * always uses onSurface. A change to the shared selection style must be made in both functions.
 */
@Composable
private fun DrawerEmojiEntryItem(
    name: String,
    emoji: String,
    onClick: () -> Unit,
    selected: Boolean,
) {
    val accentWidth = 3.dp
    val accentVerticalInset = 0.2f
    val accentHeightFraction = 0.6f
    val indicatorColor = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent
    val rowBackground = if (selected) {
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
    } else {
        Color.Transparent
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(
                onClick = onClick,
            )
            .background(
                color = rowBackground,
                shape = MaterialTheme.shapes.medium,
            )
            // Selection accent bar on the leading edge
            .drawBehind {
                if (indicatorColor.alpha > 0f) {
                    val barWidth = accentWidth.toPx()
                    val verticalInset = size.height * accentVerticalInset
                    val barHeight = size.height * accentHeightFraction
                    drawRoundRect(
                        color = indicatorColor,
                        topLeft = Offset(0f, verticalInset),
                        size = Size(barWidth, barHeight),
                        cornerRadius = CornerRadius(6f, 6f),
                    )
                }
            }
            .padding(horizontal = AppDimens.spacingM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon receives the same selected flag as the row, so its styling can follow the
        // selection.
        AssistantEmojiIcon(emoji = emoji, isSelected = selected)
        Spacer(modifier = Modifier.width(AppDimens.spacingM))
        Text(
            text = name,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}
