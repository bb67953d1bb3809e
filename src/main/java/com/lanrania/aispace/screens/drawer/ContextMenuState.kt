package com.lanrania.aispace.screens.drawer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import com.lanrania.aispace.data.Conversation

internal fun setContextMenuOffset(contextMenuOffset: MutableState<IntOffset>, offset: IntOffset) {
    contextMenuOffset.value = offset
}

internal fun setSelectedConversation(selectedConversation: MutableState<Conversation?>, conversation: Conversation?) {
    selectedConversation.value = conversation
}

internal fun setShowContextMenu(showContextMenu: MutableState<Boolean>, show: Boolean) {
    showContextMenu.value = show
}
