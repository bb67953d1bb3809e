/*
 * Renders the navigation drawer: a collapsible primary section, a scrollable conversation list and
 * a settings footer, plus a long-press context menu and a rename dialog for conversations.
 * SideDrawer holds the interaction state and passes each conversation to ConversationRow, which
 * animates its selected look and reports its on-screen bounds back so the menu can be anchored
 * under the pressed row. Conversations pinned through the menu are listed in a section above the
 * rest, and an effect scrolls the list to the current conversation whenever it, the pins or the
 * list change. Horizontal drags on the sheet go to a caller-supplied DraggableState, and deletes
 * and renames run in coroutines through the repository.
 */
package com.lanrania.aispace.screens.drawer

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.lanrania.aispace.R
import com.lanrania.aispace.data.Conversation
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.ui.theme.AppDimens
import com.lanrania.aispace.ui.theme.LanraNiaTheme
import com.lanrania.aispace.utils.formatConversationTime
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Draws one conversation entry (icon tile, title, last message and formatted timestamp) and shows
 * selection through animated colours, a slight scale and a left accent bar. Short and long presses
 * go to the caller's lambdas with no ripple, and whenever the row is positioned it reports its
 * top-left and size in root coordinates through onBoundsChanged.
 */
@Composable
internal fun ConversationRow(
	conversation: Conversation,
	selected: Boolean,
	icon: ImageVector,
	iconSize: Dp,
	onClick: () -> Unit,
	onLongClick: () -> Unit,
	onBoundsChanged: (Offset, Size) -> Unit
) {
	val context = LocalContext.current
	// All three colours use the same 200 ms tween, so the row background, the icon tile and the
	// tint change together when selected flips.
	val containerColor by animateColorAsState(
		targetValue = if (selected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f) else Color.Transparent,
		animationSpec = tween(200),
		label = "conversationContainerColor"
	)
	val iconBg by animateColorAsState(
		targetValue = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
		animationSpec = tween(200),
		label = "conversationIconBg"
	)
	val iconTint by animateColorAsState(
		targetValue = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
		animationSpec = tween(200),
		label = "conversationIconTint"
	)
	// Springs to 0.5% larger when selected; it is applied through graphicsLayer, so it scales the
	// drawing without changing layout.
	val scale by animateFloatAsState(
		targetValue = if (selected) 1.005f else 1f,
		animationSpec = spring(stiffness = 400f),
		label = "conversationScale"
	)
	// The accent colour is not animated, so the bar appears and disappears at once; the drawBehind
	// check skips drawing while it is transparent.
	val accentColor = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent
	// A blank or whitespace-only last message falls back to a localized placeholder, so the second
	// line never renders empty.
	val message = conversation.lastMessage.ifBlank { context.getString(R.string.drawer_no_messages) }
	val interaction = remember { MutableInteractionSource() }
	// Modifier order matters: the outer screenPadding lies outside the click target and
	// background, onGloballyPositioned comes before graphicsLayer so the reported bounds are
	// unscaled, and the inner padding insets the content inside the tinted area. The accent bar is
	// 3 dp wide and covers the middle 60% of the height from 20%; on a 50 px row it spans y 10 to
	// 40.
	Row(
		modifier = Modifier
			.fillMaxWidth()
			.padding(horizontal = AppDimens.screenPadding)
			.combinedClickable(
				interactionSource = interaction,
				indication = null,
				onLongClick = onLongClick,
				onClick = onClick
			)
			.background(containerColor, MaterialTheme.shapes.large)
			.drawBehind {
				// left accent bar uses theme primary
				if (accentColor.alpha > 0f) drawRoundRect(color = accentColor, topLeft = Offset(0f, size.height * 0.2f), size = Size(3.dp.toPx(), size.height * 0.6f), cornerRadius = CornerRadius(6f, 6f))
			}
			.onGloballyPositioned { coords ->
				onBoundsChanged(coords.boundsInRoot().topLeft, coords.size.toSize())
			}
			.graphicsLayer { scaleX = scale; scaleY = scale }
			.padding(horizontal = AppDimens.spacingM, vertical = AppDimens.spacingS),
		verticalAlignment = Alignment.CenterVertically
	) {
		// Unselected tiles get a 1 dp outline in the same small shape, while selected tiles show
		// only the primary fill.
		Box(
			modifier = Modifier
				.size(36.dp)
				.clip(MaterialTheme.shapes.small)
				.background(iconBg)
				// outline border when not selected
				.then(if (!selected) Modifier.border(1.dp, MaterialTheme.colorScheme.outline, MaterialTheme.shapes.small) else Modifier),
			contentAlignment = Alignment.Center
		) {
			Icon(icon, null, Modifier.size(iconSize), iconTint)
		}
		Spacer(Modifier.width(10.dp))
		// Weight 1 gives the text column the leftover width, so the title and message ellipsize at
		// one line and the timestamp keeps its space.
		Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
			Text(
				conversation.title,
				color = MaterialTheme.colorScheme.onSurface,
				overflow = TextOverflow.Ellipsis,
				maxLines = 1,
				style = MaterialTheme.typography.bodyLarge
			)
			Text(
				message,
				color = MaterialTheme.colorScheme.onSurfaceVariant,
				overflow = TextOverflow.Ellipsis,
				maxLines = 1,
				style = MaterialTheme.typography.bodySmall
			)
		}
		Spacer(Modifier.width(8.dp))
		Text(
			formatConversationTime(context, conversation.timestamp),
			color = MaterialTheme.colorScheme.onSurfaceVariant,
			style = MaterialTheme.typography.labelSmall
		)
	}
}

/**
 * Builds the drawer sheet and owns its transient UI state: the pin set, the context-menu target
 * and anchor, the rename text and the primary section's expanded flag. The is*Selected flags only
 * feed highlight state to child sections; navigation happens through the callbacks.
 */
@Composable
fun SideDrawer(
	onChatSelected: () -> Unit,
	onConversationSelected: (String) -> Unit,
	onSettingPageSelected: () -> Unit,
	onAssistantListPageSelected: () -> Unit,
	onKnowledgeBaseSelected: () -> Unit,
	onImageGenerationSelected: () -> Unit,
	onTranslationSelected: () -> Unit,
	onFilesSelected: () -> Unit,
	onRemoteTerminalSelected: () -> Unit,
	onOpenSearch: () -> Unit,
	onDrawerDragState: DraggableState,
	onDrawerDragStopped: (velocity: Float) -> Unit,
	conversations: List<Conversation>,
	drawerWidthDp: Dp,
	darkTheme: Boolean,
	repository: Repository,
	currentConversationId: String?,
	currentAssistantName: String,
	currentAssistantId: String,
	isChatSelected: Boolean,
	isAssistantListPageSelected: Boolean,
	isKnowledgeBaseSelected: Boolean,
	isImageGenerationSelected: Boolean,
	isTranslationSelected: Boolean,
	isFilesSelected: Boolean,
	isRemoteTerminalSelected: Boolean,
	isSearchSelected: Boolean,
	isSettingPageSelected: Boolean,
) {
	LanraNiaTheme(darkTheme) {
		// The strip above the sheet takes the status bar inset height, so the area behind the
		// system icons is painted with the theme background.
		val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
		Box(Modifier.width(drawerWidthDp)) {
			// status bar strip uses background
			Box(
				Modifier
					.fillMaxWidth()
					.height(statusTop)
					.background(MaterialTheme.colorScheme.background)
			)
			// Horizontal drags are reported to onDrawerDragState and the release velocity to
			// onDrawerDragStopped, leaving the caller to decide whether the drawer settles open or
			// closed.
			ModalDrawerSheet(
				modifier = Modifier
					.width(drawerWidthDp)
					.drawWithContent {
						// Drawn over the sheet's opaque background, which would hide it from behind.
						drawContent()
						// soft shadow along the right edge, 12% black fading out
						val shadowWidth = 8.dp.toPx()
						drawRect(
							brush = Brush.horizontalGradient(listOf(Color.Black.copy(alpha = 0.12f), Color.Transparent), startX = size.width - shadowWidth, endX = size.width),
							topLeft = Offset(size.width - shadowWidth, 0f),
							size = Size(shadowWidth, size.height)
						)
					}
					.draggable(
						state = onDrawerDragState,
						orientation = Orientation.Horizontal,
						onDragStopped = { velocity -> onDrawerDragStopped(velocity) }
					),
				// flat rectangle
				drawerShape = RectangleShape,
				drawerContainerColor = MaterialTheme.colorScheme.background,
				drawerTonalElevation = 1.dp
			) {
				val ctx: Context = LocalContext.current
				// contextMenuFor outlives the menu: the rename action keeps it set so the dialog
				// below still has its conversation, and only closing or confirming the dialog
				// clears it.
				var showContextMenu by remember { mutableStateOf(false) }
				var contextMenuFor by remember { mutableStateOf<Conversation?>(null) }
				var showRenameDialogVisible by remember { mutableStateOf(false) }
				var renameValue by remember { mutableStateOf("") }
				val scope = rememberCoroutineScope()
				var menuAnchorOffset by remember { mutableStateOf(IntOffset.Zero) }
				// Root-space bounds of each row keyed by conversation id; onBoundsChanged fills it
				// and a long press reads it to place the menu.
				val itemBounds = remember { mutableStateMapOf<String, Rect>() }
				// The pin set is held as a MutableState so deleteConversation can receive the
				// holder itself, while selectedIdSet is the delegated view used elsewhere. It uses
				// plain remember, so pins last only while this composition lives, unlike
				// primarySectionExpanded, which survives recreation through rememberSaveable.
				val selectedIdState = remember { mutableStateOf(emptySet<String>()) }
				var selectedIdSet by selectedIdState
				// expanded state of the primary section
				var primarySectionExpanded by rememberSaveable { mutableStateOf(true) }
				// Emoji is recomputed when the assistant catalog version changes
				val assistantCatalogVersion by repository.assistantCatalogVersionFlow.collectAsState()
				// Recomputed only when the assistant id or the repository's catalog version
				// changes, so an updated emoji shows up without a repository read on every
				// recomposition.
				val currentAssistantAvatarEmoji = remember(currentAssistantId, assistantCatalogVersion) { repository.getAssistantEmoji(currentAssistantId) }
				// Read once when first composed; a later change to repository.debugMode is not
				// seen until the drawer leaves composition.
				val debugModeEnabled = remember { repository.debugMode }

				val listState = rememberLazyListState()
				// Each conversation is paired with its position in conversations. That index is
				// the lazy-list key and the identity compared with initialIndex, so it stays the
				// same when a row moves between sections.
				val indexedConversations = remember(conversations) { conversations.mapIndexed { idx, c -> idx to c } }
				// Pinned conversations are listed first
				val pinnedSelectedItems = remember(indexedConversations, selectedIdSet) {
					indexedConversations.filter { it.second.id in selectedIdSet }
				}
				val unselectedItems = remember(indexedConversations, selectedIdSet) {
					indexedConversations.filterNot { it.second.id in selectedIdSet }
				}
				// Evaluates to -1 when there is no current id or it is not in the list; no pair
				// index is negative, so then no row shows as selected.
				val initialIndex = remember(conversations, currentConversationId) { currentConversationId?.let { id -> conversations.indexOfFirst { it.id == id } } ?: -1 }
				// Keep the current conversation in view when it or the pin order changes
				LaunchedEffect(currentConversationId, selectedIdSet, conversations) {
					if (currentConversationId == null) return@LaunchedEffect
					val pinnedPos = pinnedSelectedItems.indexOfFirst { it.second.id == currentConversationId }
					val target = if (pinnedPos >= 0) {
						pinnedPos + 1
					} else {
						val pos = unselectedItems.indexOfFirst { it.second.id == currentConversationId }
						// The id is in neither list, so there is nothing to scroll to.
						if (pos < 0) return@LaunchedEffect
						if (pinnedSelectedItems.isEmpty()) pos else pinnedSelectedItems.size + 2 + pos
					}
					// Jumps without animation, bringing the current row to the top of the viewport
					// where the list length allows.
					listState.scrollToItem(target)
				}

				Box(
					Modifier
						.fillMaxSize()
						.background(MaterialTheme.colorScheme.background)
				) {
					Column(
						modifier = Modifier
							.fillMaxSize()
							.background(MaterialTheme.colorScheme.background)
					) {
						// Arguments are positional, so their order must match
						// DrawerPrimarySection's parameter list; the second lambda flips the saved
						// expanded flag.
						DrawerPrimarySection(
							primarySectionExpanded,
							{ primarySectionExpanded = !primarySectionExpanded },
							onChatSelected,
							onOpenSearch,
							onAssistantListPageSelected,
							onKnowledgeBaseSelected,
							onImageGenerationSelected,
							onTranslationSelected,
							onFilesSelected,
							onRemoteTerminalSelected,
							isChatSelected,
							isSearchSelected,
							isAssistantListPageSelected,
							isKnowledgeBaseSelected,
							isImageGenerationSelected,
							isTranslationSelected,
							isFilesSelected,
							isRemoteTerminalSelected,
							debugModeEnabled,
							currentAssistantName,
							currentAssistantAvatarEmoji
						)
						// Weight 1 gives the list the height left between the primary section and
						// the footer, which keeps the footer at the bottom.
						Box(
							Modifier
								.fillMaxWidth()
								.weight(1f)
						) {
							LazyColumn(
								modifier = Modifier.fillMaxSize(),
								state = listState,
								contentPadding = PaddingValues(
									bottom = 16.dp
								),
								verticalArrangement = Arrangement.spacedBy(4.dp)
							) {
								// The header, the pinned rows and the divider are emitted only
								// while at least one conversation is pinned, which the
								// scroll-target arithmetic above depends on.
								if (selectedIdSet.isNotEmpty()) {
									item {
										androidx.compose.animation.AnimatedVisibility(
											visible = selectedIdSet.isNotEmpty(),
											enter = fadeIn(tween(180)) + expandVertically(),
											exit = fadeOut(tween(180)) + shrinkVertically()
										) {
											Text(
												stringResource(R.string.drawer_pinned_selected),
												color = MaterialTheme.colorScheme.onSurfaceVariant,
												style = MaterialTheme.typography.bodyMedium,
												fontWeight = FontWeight.Medium,
												modifier = Modifier.padding(horizontal = AppDimens.screenPadding, vertical = 4.dp)
											)
										}
									}
									// A long press stores the row's bottom-left, rounded to whole
									// pixels, as the menu anchor before opening the menu; if the
									// row has not reported bounds yet, the previous anchor is
									// reused.
									items(pinnedSelectedItems, key = { it.first }) { pair ->
										val conversation = pair.second
										ConversationRow(
											conversation = conversation,
											selected = pair.first == initialIndex,
											icon = Icons.Outlined.ChatBubbleOutline,
											iconSize = 18.dp,
											onClick = { onConversationSelected(conversation.id) },
											onLongClick = {
												itemBounds[conversation.id]?.let { bounds ->
													menuAnchorOffset = IntOffset(bounds.left.roundToInt(), bounds.bottom.roundToInt())
												}
												contextMenuFor = conversation
												showContextMenu = true
											},
											onBoundsChanged = { offset, size -> itemBounds[conversation.id] = Rect(offset, size) }
										)
									}
									// separates pinned conversations from the rest
									item {
										androidx.compose.animation.AnimatedVisibility(
											visible = selectedIdSet.isNotEmpty(),
											enter = fadeIn(tween(180)),
											exit = fadeOut(tween(180))
										) {
											HorizontalDivider(
												Modifier.padding(horizontal = AppDimens.screenPadding, vertical = 4.dp),
												color = MaterialTheme.colorScheme.outlineVariant
											)
										}
									}
								}
								// Unpinned rows use the same callbacks as pinned ones, so long
								// press, rename and delete behave the same in both sections.
								items(unselectedItems, key = { it.first }) { pair ->
									val conversation = pair.second
									ConversationRow(
										conversation = conversation,
										selected = pair.first == initialIndex,
										icon = Icons.Outlined.ChatBubbleOutline,
										iconSize = 18.dp,
										onClick = { onConversationSelected(conversation.id) },
										onLongClick = {
											itemBounds[conversation.id]?.let { bounds ->
												menuAnchorOffset = IntOffset(bounds.left.roundToInt(), bounds.bottom.roundToInt())
											}
											contextMenuFor = conversation
											showContextMenu = true
										},
										onBoundsChanged = { offset, size -> itemBounds[conversation.id] = Rect(offset, size) }
									)
								}
							}
						}

						Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
							HorizontalDivider(Modifier.padding(horizontal = AppDimens.screenPadding, vertical = 8.dp), color = MaterialTheme.colorScheme.outlineVariant)
							// The footer sits outside the LazyColumn, so settings stay reachable
							// however far the list is scrolled.
							DrawerUserFooter(onSettingPageSelected, isSettingPageSelected, Modifier.padding(top = 0.dp, bottom = AppDimens.spacingS))
						}
					}

					if (showContextMenu && contextMenuFor != null) {
						val conversation = contextMenuFor!!
						// Lambdas are positional: dismiss, toggle pin, start rename and delete,
						// and each of them closes the menu.
						ContextMenu(
							conversation,
							menuAnchorOffset,
							conversation.id in selectedIdSet,
							{
								showContextMenu = false
								contextMenuFor = null
							},
							{
								// Removes a pinned id or adds an unpinned one, building a new set
								// so the state write triggers recomposition.
								selectedIdSet = if (conversation.id in selectedIdSet) selectedIdSet - conversation.id else selectedIdSet + conversation.id
								showContextMenu = false
								contextMenuFor = null
							},
							{
								// The dialog opens prefilled with the current title;
								// contextMenuFor stays set because the dialog reads it.
								renameValue = conversation.title
								showRenameDialogVisible = true
								showContextMenu = false
							},
							{
								// The delete runs in a coroutine while the menu closes straight
								// away, so the UI does not wait for the repository.
								scope.launch {
									deleteConversation(repository, conversation, onConversationSelected, selectedIdState, ctx)
								}
								showContextMenu = false
								contextMenuFor = null
							}
						)
					}
					// Appears once the rename action hands over from the menu; confirming launches
					// the rename in a coroutine, and both exits hide the dialog and clear the
					// target conversation.
					if (showRenameDialogVisible && contextMenuFor != null) {
						val conversation = contextMenuFor!!
						EditTitleDialog(
							conversation,
							renameValue,
							{ renameValue = it },
							{
								showRenameDialogVisible = false
								contextMenuFor = null
							},
							{ title ->
								scope.launch {
									renameConversation(repository, conversation, title, onConversationSelected, ctx)
								}
								showRenameDialogVisible = false
								contextMenuFor = null
							}
						)
					}
				}
			}
		}
	}
}
