package com.lanrania.aispace

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.lanrania.aispace.data.AppState
import com.lanrania.aispace.data.Repository
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrania.aispace.navigation.LayeredNavigatorState
import com.lanrania.aispace.screens.assistant.AssistantAdvancedContent
import com.lanrania.aispace.screens.assistant.AssistantListScreen
import com.lanrania.aispace.screens.assistant.AssistantPage
import com.lanrania.aispace.screens.assistant.AssistantSectionContent
import com.lanrania.aispace.screens.assistant.AssistantSettingsHomeContent
import com.lanrania.aispace.screens.assistant.ComposableSingletonsAssistantSettingsFullScreen
import com.lanrania.aispace.screens.chat.ChatScreen
import com.lanrania.aispace.screens.chat.upload.rememberImageUploadHandler
import com.lanrania.aispace.screens.creation.ImageSelectorScreen
import com.lanrania.aispace.screens.files.FilesScreen
import com.lanrania.aispace.screens.knowledge.KnowledgeBaseCreateScreen
import com.lanrania.aispace.screens.knowledge.KnowledgeBaseDetailScreen
import com.lanrania.aispace.screens.knowledge.KnowledgeBaseEditScreen
import com.lanrania.aispace.screens.knowledge.KnowledgeBaseListScreen
import com.lanrania.aispace.screens.knowledge.KnowledgeBaseSearchScreen
import com.lanrania.aispace.screens.image.ImageGenerationScreen
import com.lanrania.aispace.screens.translate.TranslationScreen
import com.lanrania.aispace.viewmodel.ChatViewModel
import com.lanrania.aispace.data.repository.SettingsRepository
import com.lanrania.aispace.screens.settings.SettingScreen
import com.lanrania.aispace.screens.settings.SettingsSubScreen
import com.lanrania.aispace.screens.terminal.RemoteTerminalScreen
import androidx.compose.runtime.MutableState
import com.lanrania.aispace.screens.drawer.DrawerDragStopped
import com.lanrania.aispace.screens.drawer.SideDrawer
import com.lanrania.aispace.ui.theme.LanraNiaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * The app shell: the current main route with the side drawer laid over it. The drawer rests at
 * minDrawerOffset (its width to the left, closed) or at 0 (open).
 */
@Composable
fun AppShell(repository: Repository) {
    val systemDark = isSystemInDarkTheme()
    val darkModeState = remember { mutableStateOf(SettingsRepository.isDark(SettingsRepository(repository).themeMode, systemDark)) }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val appState = remember { mutableStateOf(AppState(currentAssistantId = repository.getCurrentAssistantId())) }
    val navigator = remember { LayeredNavigatorState<OverlayRoute>(MainRoute.Chat) }
    val route = navigator.currentMainRoute
    val chatViewModel: ChatViewModel = viewModel(factory = ChatViewModel.Factory(repository))

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val drawerWidth = minOf(maxWidth * 0.82f, 320.dp)
        val minDrawerOffset = -with(LocalDensity.current) { drawerWidth.toPx() }
        val maxDrawerOffset = 0f
        val drawerOffset = remember { Animatable(minDrawerOffset) }
        val drawerResetDispatched = remember { mutableStateOf(false) }
        val drawerUiResetRequest = remember { mutableStateOf(0) }
        val drawerOpen by remember(minDrawerOffset) { derivedStateOf { drawerOffset.value > minDrawerOffset } }
        val state = appState.value
        val drawerAssistantId = conversationAssistantIdForRoute(repository, route, state)
        val currentAssistantId = state.currentAssistantId ?: repository.getCurrentAssistantId()

        LaunchedEffect(minDrawerOffset) { resetDrawerOffset(drawerOffset, minDrawerOffset) }
        LaunchedEffect(drawerOpen) {
            syncConversationsOnDrawerChange(drawerOpen, repository, route, drawerResetDispatched, appState)
        }
        LaunchedEffect(drawerUiResetRequest.value) { focusManager.clearFocus() }
        LaunchedEffect(route) {
            when (route) {
                MainRoute.ImageGeneration -> reloadImageGenerationConversations(repository, appState)
                MainRoute.Translation -> reloadTranslationConversations(repository, appState)
                else -> {
                    reloadAssistantConversations(repository, appState)
                    // The newest conversation is current until the user picks another.
                    if (appState.value.currentConversationId == null) {
                        appState.value = appState.value.copy(
                            currentConversationId = appState.value.conversations.firstOrNull()?.id
                        )
                    }
                }
            }
        }

        val openDrawer: () -> Unit = {
            scope.launch { openDrawerAnimation(drawerOffset, maxDrawerOffset, drawerResetDispatched, drawerUiResetRequest) }
        }
        val closeDrawer: () -> Unit = { scope.launch { closeDrawerAnimation(drawerOffset, minDrawerOffset) } }
        val toggleDrawer: () -> Unit = {
            scope.launch {
                toggleDrawerAnimation(
                    drawerOffset, minDrawerOffset, maxDrawerOffset,
                    drawerResetDispatched, drawerUiResetRequest, ::dispatchDrawerUiResetIfNeeded
                )
            }
        }
        val selectRoute: (String) -> Unit = { target ->
            updateMainRoute(target, navigator)
            closeDrawer()
        }
        // The chosen assistant becomes current; the chat shows its newest conversation.
        val switchAssistant: (String) -> Unit = { id ->
            repository.setCurrentAssistantId(id)
            appState.value = appState.value.copy(currentAssistantId = id, currentConversationId = null)
            selectRoute(MainRoute.Chat)
        }
        val dragState = rememberDraggableState { delta ->
            scope.launch { drawerDragAnimation(drawerOffset, delta, minDrawerOffset, maxDrawerOffset) }
        }
        val dragStopped = remember(minDrawerOffset) {
            DrawerDragStopped { velocity ->
                scope.launch {
                    settleDrawerAnimation(
                        velocity, drawerOffset, minDrawerOffset, maxDrawerOffset,
                        drawerResetDispatched, drawerUiResetRequest, ::dispatchDrawerUiResetIfNeeded
                    )
                }
            }
        }

        BackHandler(enabled = drawerOpen) { closeDrawer() }
        BackHandler(enabled = !drawerOpen && navigator.currentOverlay != null) { navigator.pop() }

        LanraNiaTheme(darkModeState.value) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .draggable(dragState, Orientation.Horizontal, onDragStopped = { dragStopped.invoke(it) })
            ) {
                // Under an overlay the route stays composed, keeping its state, but out of reach.
                val covered = navigator.currentOverlay != null
                Box(if (covered) Modifier.clearAndSetSemantics {} else Modifier) {
                    when (route) {
                        MainRoute.Chat, MainRoute.Search -> ChatScreen(
                            repository = repository,
                            vm = chatViewModel,
                            appState = state,
                            onAppStateChange = { appState.value = it },
                            // On the main thread, so the reloads of a reply and of its title land in
                            // the order their lists were read.
                            onConversationListRefresh = {
                                withContext(Dispatchers.Main) { reloadConversationsForAssistant(repository, it, appState) }
                            },
                            onOpenDrawer = openDrawer,
                            onOpenImageSelector = { navigator.push(OverlayRoute.ImageSelector) },
                            startWithSearch = route == MainRoute.Search
                        )
                        MainRoute.Translation -> TranslationScreen(
                            repository = repository,
                            currentConversationId = state.currentTranslationConversationId,
                            onCurrentConversationChange = { id ->
                                appState.value = appState.value.copy(currentTranslationConversationId = id)
                                scope.launch { reloadTranslationConversations(repository, appState) }
                            },
                            onOpenDrawer = toggleDrawer
                        )
                        MainRoute.ImageGeneration -> ImageGenerationScreen(
                            repository = repository,
                            currentConversationId = state.currentImageGenerationConversationId,
                            onCurrentConversationChange = { id ->
                                appState.value = appState.value.copy(currentImageGenerationConversationId = id)
                                scope.launch { reloadImageGenerationConversations(repository, appState) }
                            },
                            onOpenDrawer = toggleDrawer
                        )
                        MainRoute.AssistantList -> AssistantListScreen(
                            repository = repository,
                            currentAssistantId = currentAssistantId,
                            refreshKey = navigator.overlays.size,
                            onOpenDrawer = toggleDrawer,
                            onSwitch = switchAssistant,
                            onOpenSettings = { navigator.push(OverlayRoute.AssistantSettingsHome(it)) }
                        )
                        MainRoute.Files -> FilesScreen(repository, currentAssistantId, onOpenDrawer = toggleDrawer)
                        MainRoute.KnowledgeBase -> KnowledgeBaseListScreen(
                            repository = repository,
                            refreshKey = navigator.overlays.size,
                            onOpenDrawer = toggleDrawer,
                            onCreate = { navigator.push(OverlayRoute.KnowledgeBaseCreate) },
                            onOpen = { navigator.push(OverlayRoute.KnowledgeBaseDetail(it)) }
                        )
                        MainRoute.Settings -> SettingScreen(
                            onBack = toggleDrawer,
                            onNavigate = { navigator.push(OverlayRoute.SettingsSub(it)) }
                        )
                        MainRoute.RemoteTerminal -> RemoteTerminalScreen(onOpenDrawer = toggleDrawer)
                    }
                }
                // Every overlay stays composed, keeping its state; only the top one is in reach.
                navigator.overlays.forEachIndexed { index, overlay ->
                    key(index) {
                        Box(if (index < navigator.overlays.lastIndex) Modifier.clearAndSetSemantics {} else Modifier) {
                            OverlayContent(overlay, repository, navigator, chatViewModel, darkModeState, currentAssistantId) { id ->
                                navigator.overlays.clear()
                                switchAssistant(id)
                            }
                        }
                    }
                }
            }
        }
        if (drawerOpen) {
            // The offset is read while drawing, so the drawer's frames do not recompose the shell.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = (drawerOffset.value - minDrawerOffset) / -minDrawerOffset }
                    .background(Color.Black.copy(alpha = 0.32f))
                    .pointerInput(Unit) { detectTapGestures { closeDrawer() } }
            )
        }
        // Composed anew when debug mode changes, so its entries follow the setting.
        Box(Modifier.offset { IntOffset(drawerOffset.value.roundToInt(), 0) }) { key(repository.debugMode) {
            // The name is read again when the catalogue changes, so a rename shows at once.
            val assistantCatalogVersion by repository.assistantCatalogVersionFlow.collectAsState()
            SideDrawer(
                onChatSelected = {
                    scope.launch {
                        newConversationAndRefresh(repository, currentAssistantId, appState)
                        selectRoute(MainRoute.Chat)
                    }
                },
                onConversationSelected = { id ->
                    scope.launch {
                        when {
                            id.startsWith("deleted:") -> refreshConversationSelection(
                                repository, drawerAssistantId, route, navigator, appState, id.removePrefix("deleted:")
                            )
                            id == "refresh_needed" -> reloadDrawerAssistantConversations(repository, drawerAssistantId, appState)
                            else -> {
                                appState.value = when (route) {
                                    MainRoute.ImageGeneration -> appState.value.copy(currentImageGenerationConversationId = id)
                                    MainRoute.Translation -> appState.value.copy(currentTranslationConversationId = id)
                                    else -> appState.value.copy(currentConversationId = id)
                                }
                                selectRoute(if (route == MainRoute.ImageGeneration || route == MainRoute.Translation) route else MainRoute.Chat)
                            }
                        }
                    }
                },
                onSettingPageSelected = { selectRoute(MainRoute.Settings) },
                onAssistantListPageSelected = { selectRoute(MainRoute.AssistantList) },
                onKnowledgeBaseSelected = { selectRoute(MainRoute.KnowledgeBase) },
                onImageGenerationSelected = { selectRoute(MainRoute.ImageGeneration) },
                onTranslationSelected = { selectRoute(MainRoute.Translation) },
                onFilesSelected = { selectRoute(MainRoute.Files) },
                onRemoteTerminalSelected = { selectRoute(MainRoute.RemoteTerminal) },
                onOpenSearch = { selectRoute(MainRoute.Search) },
                onDrawerDragState = dragState,
                onDrawerDragStopped = dragStopped::invoke,
                conversations = state.conversations,
                drawerWidthDp = drawerWidth,
                darkTheme = darkModeState.value,
                repository = repository,
                currentConversationId = when (route) {
                    MainRoute.ImageGeneration -> state.currentImageGenerationConversationId
                    MainRoute.Translation -> state.currentTranslationConversationId
                    else -> state.currentConversationId
                },
                currentAssistantName = remember(currentAssistantId, assistantCatalogVersion) {
                    repository.getAssistantById(currentAssistantId)?.name ?: repository.getDefaultAssistantName()
                },
                currentAssistantId = currentAssistantId,
                isChatSelected = route == MainRoute.Chat,
                isAssistantListPageSelected = route == MainRoute.AssistantList,
                isKnowledgeBaseSelected = route == MainRoute.KnowledgeBase,
                isImageGenerationSelected = route == MainRoute.ImageGeneration,
                isTranslationSelected = route == MainRoute.Translation,
                isFilesSelected = route == MainRoute.Files,
                isRemoteTerminalSelected = route == MainRoute.RemoteTerminal,
                isSearchSelected = route == MainRoute.Search,
                isSettingPageSelected = route == MainRoute.Settings
            )
        } }
    }
}

/** The page of the top overlay, over the main route. */
@Composable
private fun OverlayContent(
    overlay: OverlayRoute,
    repository: Repository,
    navigator: LayeredNavigatorState<OverlayRoute>,
    chatViewModel: ChatViewModel,
    darkModeState: MutableState<Boolean>,
    currentAssistantId: String,
    onSwitchAssistant: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    val uploadHandler = rememberImageUploadHandler(repository = repository)
    when (overlay) {
        OverlayRoute.ImageSelector -> ImageSelectorScreen(onBack = { navigator.pop() }) { uris ->
            scope.launch {
                chatViewModel.selectedImageUris = (chatViewModel.selectedImageUris + uploadHandler.importImages(uris)).distinct()
                navigator.pop()
            }
        }
        OverlayRoute.KnowledgeBaseCreate -> KnowledgeBaseCreateScreen(repository, onBack = { navigator.pop() }) { created ->
            navigator.pop()
            navigator.push(OverlayRoute.KnowledgeBaseDetail(created))
        }
        is OverlayRoute.KnowledgeBaseDetail -> KnowledgeBaseDetailScreen(
            repository = repository,
            knowledgeBase = overlay.knowledgeBase,
            onBack = { navigator.pop() },
            onOpenSettings = { navigator.push(OverlayRoute.KnowledgeBaseSettings(overlay.knowledgeBase.id)) },
            onOpenSearch = { navigator.push(OverlayRoute.KnowledgeBaseSearch(overlay.knowledgeBase.id)) }
        )
        is OverlayRoute.KnowledgeBaseSettings -> KnowledgeBaseEditScreen(repository, overlay.kbId, onBack = { navigator.pop() }) {
            // The base is gone: back past its page to the list.
            navigator.pop()
            navigator.pop()
        }
        is OverlayRoute.AssistantSettingsHome -> AssistantPage(
            { Text(stringResource(R.string.assistant_settings)) }, ComposableSingletonsAssistantSettingsFullScreen.settingsBackIcon, { navigator.pop() }
        ) { modifier ->
            AssistantSettingsHomeContent(
                repository, overlay.assistantId,
                onOpenSection = { navigator.push(OverlayRoute.AssistantSettingsDetail(overlay.assistantId, it)) },
                onOpenAdvanced = { navigator.push(OverlayRoute.AssistantSettingsAdvanced(overlay.assistantId)) },
                // The assistant in use gives way to the one the repository names, as in the settings.
                onDeleted = { if (overlay.assistantId == currentAssistantId) onSwitchAssistant(repository.getCurrentAssistantId()) else navigator.pop() },
                modifier = modifier
            )
        }
        is OverlayRoute.AssistantSettingsDetail -> AssistantPage(
            { Text(stringResource(overlay.section.titleRes)) }, ComposableSingletonsAssistantSettingsFullScreen.sectionBackIcon, { navigator.pop() }
        ) { modifier -> AssistantSectionContent(repository, overlay.assistantId, overlay.section, onSaved = { navigator.pop() }, modifier = modifier) }
        is OverlayRoute.AssistantSettingsAdvanced -> AssistantPage(
            ComposableSingletonsAssistantSettingsFullScreen.advancedSettingsTitle, ComposableSingletonsAssistantSettingsFullScreen.advancedBackIcon, { navigator.pop() }
        ) { modifier -> AssistantAdvancedContent(repository, overlay.assistantId, modifier) }
        is OverlayRoute.KnowledgeBaseSearch -> KnowledgeBaseSearchScreen(repository, overlay.kbId, onBack = { navigator.pop() })
        is OverlayRoute.SettingsSub -> SettingsSubScreen(
            repository, darkModeState, overlay.route, onBack = { navigator.pop() }, onNavigate = { navigator.push(OverlayRoute.SettingsSub(it)) }, onSwitchAssistant
        )
    }
}
