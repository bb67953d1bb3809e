package com.lanrania.aispace.screens.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanrania.aispace.R
import com.lanrania.aispace.data.FileAttachment
import com.lanrania.aispace.data.Message
import com.lanrania.aispace.data.ToolExecutionRecord
import com.lanrania.aispace.data.WebCitation
import com.lanrania.aispace.utils.ThinkTagProcessor

/** How long the tail of a streaming reply takes to type out when no fixed duration is set. */
private const val TOKEN_ANIMATION_DEFAULT_MS = 160

/** The streaming reply reveals at most this many of its last characters per chunk. */
private const val TOKEN_ANIMATION_TAIL_CHARS = 24

/**
 * Types out the tail of a streaming reply: each chunk restarts the reveal from just before the
 * text's end. A finished message shows whole.
 */
internal suspend fun streamTokens(
    isStreamingMessage: Boolean,
    message: Message,
    animatedRatio: Animatable<Float, AnimationVector1D>,
    tokenAnimationUseFixedDuration: Boolean,
    tokenAnimationFixedDurationMs: Int
) {
    val length = message.text.length
    if (!isStreamingMessage || length == 0) {
        animatedRatio.snapTo(1f)
        return
    }
    animatedRatio.snapTo(((length - TOKEN_ANIMATION_TAIL_CHARS).coerceAtLeast(0)).toFloat() / length)
    val duration = if (tokenAnimationUseFixedDuration) tokenAnimationFixedDurationMs else TOKEN_ANIMATION_DEFAULT_MS
    animatedRatio.animateTo(1f, tween(durationMillis = duration, easing = LinearEasing))
}

internal fun showContextMenu(haptics: HapticFeedback, message: Message, contextMenuMessage: MutableState<Message?>) =
    MessageLongPressAction(haptics, message, contextMenuMessage).invoke()

internal fun toggleThinkVisibility(onUpdateMessageThinkVisibility: (Message, Boolean) -> Unit, message: Message) =
    onUpdateMessageThinkVisibility(message, !message.showThink)

internal fun toggleDebugPromptVisibility(onUpdateMessageDebugPromptVisibility: (Message, Boolean) -> Unit, message: Message) =
    onUpdateMessageDebugPromptVisibility(message, !message.showDebugPrompt)

/** Opens the image viewer at the message's first image, or at its image number index. */
internal fun handleImageClickInBubble(
    onBackgroundTap: () -> Unit,
    imageIndexMap: Map<String, Int>,
    message: Message,
    index: Int? = null,
    onImageClick: (List<String>, Int) -> Unit,
    allImages: List<String>
) = if (index == null) {
    ImageTapAction(onBackgroundTap, imageIndexMap, message, onImageClick, allImages).invoke()
} else {
    ImageTapOffset(onBackgroundTap, imageIndexMap, message, onImageClick, allImages, index).invoke()
}

internal fun handleAttachmentClickInBubble(
    onBackgroundTap: () -> Unit,
    attachment: FileAttachment,
    selectedAttachment: MutableState<FileAttachment?>
) = AttachmentTapAction(onBackgroundTap, attachment, selectedAttachment).invoke()

internal fun handleBackgroundTapInBubble(onBackgroundTap: () -> Unit) = BackgroundTapAction(onBackgroundTap).invoke()

@Composable
internal fun UserBubbleContent(message: Message) {
    Text(
        text = message.text,
        color = MaterialTheme.colorScheme.onPrimary,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
    )
}

/** The streaming reply, shown up to the animated share of its text. */
@Composable
internal fun AssistantBubbleContent(message: Message, animatedRatio: Animatable<Float, AnimationVector1D>) {
    val text = message.text
    Text(
        text = text.take((text.length * animatedRatio.value).toInt().coerceIn(0, text.length)),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
    )
}

@Composable
internal fun TextSegmentContent(segment: ThinkTagProcessor.RenderSegment.TextSegment) {
    Text(
        text = segment.text.trim(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
    )
}

/** The reasoning of one think block, shown while the message's thinking is expanded. */
@Composable
internal fun ThinkSegmentContent(message: Message, segment: ThinkTagProcessor.RenderSegment.ThinkSegment) {
    if (message.showThink && segment.text.isNotBlank()) {
        Text(
            text = segment.text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 10.dp)
        )
    }
}

/** A thinking label ("Thought for 3 s") above the optional reasoning text. */
@Composable
internal fun ThinkingMessageBubble(
    text: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit = {}
) {
    Column(modifier.background(MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.6f))) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Outlined.Lightbulb, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSecondaryContainer)
            Text(text, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSecondaryContainer)
        }
        content()
    }
}

@Composable
internal fun DebugInfoContent(message: Message) = DebugPromptContent(message).invoke()

@Composable
internal fun DebugPromptBody(message: Message) {
    Text(
        text = message.debugPromptText,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 8.dp)
    )
}

/** A titled box under a reply, for its sources and its tool calls. */
@Composable
private fun ReplyInfoCard(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(title, style = MaterialTheme.typography.labelLarge)
        content()
    }
}

@Composable
internal fun CitationList(citations: List<WebCitation>) {
    ReplyInfoCard(stringResource(R.string.chat_sources)) {
        citations.forEachIndexed { index, citation ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Link, null, Modifier.size(14.dp))
                Text(
                    "${index + 1}. ${citation.title.ifBlank { citation.url }}",
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

@Composable
internal fun ToolEventList(toolEvents: List<ToolExecutionRecord>) {
    ReplyInfoCard(stringResource(R.string.chat_tool_calls)) {
        toolEvents.forEach { event ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Build, null, Modifier.size(14.dp))
                Text("${event.toolName} · ${event.status}", style = MaterialTheme.typography.bodyMedium)
            }
            if (event.inputPreview.isNotBlank()) {
                Text(stringResource(R.string.chat_tool_input, event.inputPreview), style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            if (event.outputPreview.isNotBlank()) {
                Text(stringResource(R.string.chat_tool_output, event.outputPreview), style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
