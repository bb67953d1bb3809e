/*
 * Renders one row of a lazy chat list: given an index, it takes that message from items and lays
 * out a column of blocks followed by a timestamp. The blocks, in order, are an optional debug
 * prompt card, images, file attachments, a placeholder while a streaming reply is still empty, the
 * text body, citations and tool events. The class holds the inputs every row shares, such as
 * callbacks, mutable selection states, the repository and a ticking clock, so the item lambda can
 * call the instance with a scope and an index. User messages sit at the end edge behind a 60dp
 * start inset, and assistant messages sit at the start edge. Taps and long presses either write
 * into contextMenuMessage and selectedAttachment or call the update callbacks, so the caller reads
 * those states to show menus and attachment views.
 */
package com.lanrania.aispace.screens.chat

import android.content.Context
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrania.aispace.R
import com.lanrania.aispace.components.image.SmartAsyncImage
import com.lanrania.aispace.data.FileAttachment
import com.lanrania.aispace.data.Message
import com.lanrania.aispace.data.Repository
import com.lanrania.aispace.utils.AttachmentUtils
import com.lanrania.aispace.utils.ThinkTagProcessor
import com.lanrania.aispace.utils.formatTime

/**
 * Built once with the list-wide state and then invoked for each visible index. contextMenuMessage
 * and selectedAttachment are shared MutableStates that the click handlers receive. imageIndexMap
 * and allImages are passed with the message to handleImageClickInBubble, so a tap can be placed
 * within the combined image list. nowMs is read only while an open think segment is drawn, so each
 * change to it recomposes that row and advances its seconds counter.
 */
internal class ChatMessageItemContent(
    private val items: List<Message>,
    private val streamingMessageId: String?,
    private val tokenAnimationUseFixedDuration: Boolean,
    private val tokenAnimationFixedDurationMs: Int,
    private val showDebugInfo: Boolean,
    private val haptics: HapticFeedback,
    private val onUpdateMessageDebugPromptVisibility: (Message, Boolean) -> Unit,
    private val onBackgroundTap: () -> Unit,
    private val contextMenuMessage: MutableState<Message?>,
    private val imageIndexMap: Map<String, Int>,
    private val onImageClick: (List<String>, Int) -> Unit,
    private val allImages: List<String>,
    private val repository: Repository,
    private val selectedAttachment: MutableState<FileAttachment?>,
    private val context: Context,
    private val onUpdateMessageThinkVisibility: (Message, Boolean) -> Unit,
    private val nowMs: State<Long>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items; an out-of-range index throws here before anything is drawn.
        val message = items[index]
        val isUser = message.isUser
        // Only assistant messages can count as streaming, so a user message never animates even if
        // its id matched streamingMessageId.
        val isStreamingMessage = !isUser && message.id == streamingMessageId
        // The Animatable is keyed by message id, so it survives recomposition of the same message
        // and is created again, starting at 1f, when this slot shows a different message. The same
        // instance goes to streamTokens and to AssistantBubbleContent.
        val animatedRatio = remember(message.id) { Animatable(1f) }
        // The effect restarts whenever the text length changes or the streaming flag flips, and it
        // cancels the previous run. For example, text growing from 120 to 135 characters cancels
        // the running coroutine and starts a new one that sees the 135-character message.
        LaunchedEffect(message.text.length, isStreamingMessage) {
            streamTokens(
                isStreamingMessage = isStreamingMessage,
                message = message,
                animatedRatio = animatedRatio,
                tokenAnimationUseFixedDuration = tokenAnimationUseFixedDuration,
                tokenAnimationFixedDurationMs = tokenAnimationFixedDurationMs
            )
        }

        // RoundedCornerShape takes its corners in the order topStart, topEnd, bottomEnd,
        // bottomStart. Every shape below therefore keeps its small or square corner at bottom-end
        // for the user and at bottom-start for the assistant, on the sender's side.
        val bubbleAlignment = if (isUser) Alignment.End else Alignment.Start
        val bubblePadding = if (isUser) Modifier.padding(start = 60.dp) else Modifier
        // The timestamp reuses the 60dp inset for user rows so it lines up under the inset bubble,
        // and assistant rows get only a larger top gap.
        val timestampPadding = if (isUser) Modifier.padding(start = 60.dp, top = 4.dp) else Modifier.padding(top = 8.dp)
        val assistantShape = RoundedCornerShape(10.dp, 10.dp, 10.dp, 0.dp)
        val userSurfaceShape = RoundedCornerShape(10.dp, 10.dp, 0.dp, 10.dp)
        val primaryBubbleShape = RoundedCornerShape(18.dp, 18.dp, 18.dp, 4.dp)
        val userBubbleShape = RoundedCornerShape(18.dp, 18.dp, 4.dp, 18.dp)
        val attachmentShape = if (isUser) {
            RoundedCornerShape(12.dp, 12.dp, 0.dp, 12.dp)
        } else {
            RoundedCornerShape(12.dp, 12.dp, 12.dp, 0.dp)
        }
        val timestampAlignment = if (isUser) Alignment.End else Alignment.Start

        // This outer column aligns only its two children: the bubble box and the timestamp below
        // it.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = timestampAlignment
        ) {
            // The box spans the full width, and the start padding shrinks the usable area for user
            // rows. Without the inset a user bubble could reach the screen's start edge.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(bubblePadding),
                contentAlignment = Alignment.TopStart
            ) {
                // The order of the blocks below is their on-screen order, with 8dp between
                // whichever of them are present.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = bubbleAlignment
                ) {
                    // The debug card needs all three conditions: debug mode on, a user message and
                    // a non-blank prompt. Assistant messages never show it.
                    if (showDebugInfo && isUser && message.debugPromptText.isNotBlank()) {
                        // The lambda is keyed by haptics and message, so it is rebuilt when the
                        // message value changes and the menu never receives a stale message.
                        val onDebugLongClick = remember(haptics, message) {
                            {
                                showContextMenu(
                                    haptics = haptics,
                                    message = message,
                                    contextMenuMessage = contextMenuMessage
                                )
                            }
                        }
                        val onDebugClick = remember(onUpdateMessageDebugPromptVisibility, message) {
                            {
                                toggleDebugPromptVisibility(onUpdateMessageDebugPromptVisibility, message)
                            }
                        }
                        // The clip comes before combinedClickable so the press ripple follows the
                        // rounded corners, and animateContentSize smooths the height change when
                        // the prompt is expanded or collapsed.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .animateContentSize()
                                .clip(RoundedCornerShape(18.dp, 18.dp, 18.dp, 4.dp))
                                .combinedClickable(
                                    onLongClick = onDebugLongClick,
                                    onClick = onDebugClick
                                ),
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.85f),
                            shadowElevation = 1.dp
                        ) {
                            DebugInfoContent(message = message)
                        }
                    }

                    // A single image is shown large in its own row, while two or more become a
                    // horizontally scrolling strip.
                    if (message.imageUris.isNotEmpty()) {
                        if (message.imageUris.size == 1) {
                            val uri = message.imageUris.first()
                            val imageDescription = stringResource(
                                if (isUser) R.string.chat_selected_image else R.string.image_generation_title
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Within its own initializer, the name onImageClick still refers
                                // to the constructor callback, not this local value. The
                                // remembered lambda therefore forwards to that callback, and no
                                // image position is passed because a single-image message has only
                                // one.
                                val onImageClick = remember(onBackgroundTap, imageIndexMap, message, onImageClick, allImages) {
                                    {
                                        handleImageClickInBubble(
                                            onBackgroundTap = onBackgroundTap,
                                            imageIndexMap = imageIndexMap,
                                            message = message,
                                            onImageClick = onImageClick,
                                            allImages = allImages
                                        )
                                    }
                                }
                                // ContentScale.Fit keeps the whole image visible at its aspect
                                // ratio within the 219dp width cap.
                                SmartAsyncImage(
                                    uri = uri,
                                    repository = repository,
                                    contentDescription = imageDescription,
                                    modifier = Modifier
                                        .clip(if (isUser) userSurfaceShape else assistantShape)
                                        .clickable(onClick = onImageClick),
                                    contentScale = ContentScale.Fit,
                                    maxWidth = 219.dp
                                )
                            }
                        } else {
                            // The scroll state is remembered per item slot, so the strip keeps its
                            // offset across recompositions of this row.
                            val scrollState = rememberScrollState()
                            // The box fills the width and places the strip at the sender's edge
                            // whenever the thumbnails are narrower than the row.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .align(if (isUser) Alignment.End else Alignment.Start),
                                contentAlignment = if (isUser) Alignment.CenterEnd else Alignment.CenterStart
                            ) {
                                // horizontalScroll lets the total width of the thumbnails exceed
                                // the row. For example, five 88dp thumbnails with 8dp gaps take
                                // 472dp and scroll instead of being cut off.
                                Row(
                                    modifier = Modifier.horizontalScroll(scrollState),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    if (isUser) {
                                        // User thumbnails are cropped to fill an 88dp box with an
                                        // 8dp corner, unlike the larger fitted images used for the
                                        // assistant below.
                                        message.imageUris.forEachIndexed { imgIndex, uri ->
                                            val imageDescription = stringResource(R.string.chat_selected_image)
                                            // imgIndex is part of the key and is passed as index,
                                            // so each thumbnail's lambda carries its own position
                                            // within the message.
                                            val onImageClick = remember(onBackgroundTap, imageIndexMap, message, onImageClick, allImages, imgIndex) {
                                                {
                                                    handleImageClickInBubble(
                                                        onBackgroundTap = onBackgroundTap,
                                                        imageIndexMap = imageIndexMap,
                                                        message = message,
                                                        index = imgIndex,
                                                        onImageClick = onImageClick,
                                                        allImages = allImages
                                                    )
                                                }
                                            }
                                            SmartAsyncImage(
                                                uri = uri,
                                                repository = repository,
                                                contentDescription = imageDescription,
                                                modifier = Modifier
                                                    .clip(RoundedCornerShape(8.dp))
                                                    .clickable(onClick = onImageClick),
                                                contentScale = ContentScale.Crop,
                                                maxWidth = 88.dp
                                            )
                                        }
                                    } else {
                                        // Assistant images use a 160dp cap and Fit, so generated
                                        // images are shown whole rather than cropped.
                                        message.imageUris.forEachIndexed { imgIndex, uri ->
                                            val imageDescription = stringResource(R.string.image_generation_title)
                                            val onImageClick = remember(onBackgroundTap, imageIndexMap, message, onImageClick, allImages, imgIndex) {
                                                {
                                                    handleImageClickInBubble(
                                                        onBackgroundTap = onBackgroundTap,
                                                        imageIndexMap = imageIndexMap,
                                                        message = message,
                                                        index = imgIndex,
                                                        onImageClick = onImageClick,
                                                        allImages = allImages
                                                    )
                                                }
                                            }
                                            SmartAsyncImage(
                                                uri = uri,
                                                repository = repository,
                                                contentDescription = imageDescription,
                                                modifier = Modifier
                                                    .clip(RoundedCornerShape(10.dp))
                                                    .clickable(onClick = onImageClick),
                                                contentScale = ContentScale.Fit,
                                                maxWidth = 160.dp
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (message.attachments.isNotEmpty()) {
                        // Each attachment gets its own chip row, stacked in list order under the
                        // 8dp spacing.
                        message.attachments.forEach { attachment ->
                            val containerColor = if (isUser) {
                                MaterialTheme.colorScheme.primaryContainer
                            } else {
                                MaterialTheme.colorScheme.surfaceVariant
                            }
                            // The lambda is keyed by the attachment, so each chip hands its own
                            // attachment and the shared selectedAttachment state to the handler.
                            val onAttachmentClick = remember(onBackgroundTap, attachment) {
                                {
                                    handleAttachmentClickInBubble(
                                        onBackgroundTap = onBackgroundTap,
                                        attachment = attachment,
                                        selectedAttachment = selectedAttachment
                                    )
                                }
                            }
                            // The modifiers run in order: clip first, so the background and ripple
                            // take the attachment shape; padding last, so the 12dp inset lies
                            // inside the coloured, clickable area.
                            Row(
                                modifier = Modifier
                                    .align(if (isUser) Alignment.End else Alignment.Start)
                                    .clip(attachmentShape)
                                    .background(containerColor)
                                    .clickable(onClick = onAttachmentClick)
                                    .padding(12.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                val attachmentLabel = stringResource(R.string.chat_attachment)
                                Icon(
                                    imageVector = Icons.AutoMirrored.Outlined.InsertDriveFile,
                                    contentDescription = attachmentLabel,
                                    tint = if (isUser) {
                                        MaterialTheme.colorScheme.onPrimaryContainer
                                    } else {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    }
                                )
                                Column(
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    Text(
                                        text = attachment.displayName,
                                        color = if (isUser) {
                                            MaterialTheme.colorScheme.onPrimaryContainer
                                        } else {
                                            MaterialTheme.colorScheme.onSurface
                                        },
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    // The size line is formatted from sizeBytes by
                                    // AttachmentUtils, which needs the context passed in here.
                                    Text(
                                        text = AttachmentUtils.formatFileSize(context, attachment.sizeBytes),
                                        color = if (isUser) {
                                            MaterialTheme.colorScheme.onPrimaryContainer
                                        } else {
                                            MaterialTheme.colorScheme.onSurfaceVariant
                                        },
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                    }

                    // The placeholder shows only while the assistant reply is streaming and has no
                    // visible text yet. It passes 0 as the format argument of the same in-progress
                    // string that think segments below fill with elapsed seconds.
                    if (!isUser && isStreamingMessage && message.text.isBlank()) {
                        ThinkingMessageBubble(
                            text = stringResource(R.string.chat_thinking_in_progress, 0),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(primaryBubbleShape)
                        )
                    }

                    // Blank text renders no bubble at all, so a finished message with blank text
                    // shows only its media, attachments, citations, tool events and timestamp.
                    if (message.text.isNotBlank()) {
                        if (isUser) {
                            val onUserBubbleLongClick = remember(haptics, message) {
                                {
                                    showContextMenu(
                                        haptics = haptics,
                                        message = message,
                                        contextMenuMessage = contextMenuMessage
                                    )
                                }
                            }
                            // A plain tap on the bubble is keyed only by onBackgroundTap, because
                            // it does not depend on which message was tapped.
                            val onUserBubbleClick = remember(onBackgroundTap) {
                                { handleBackgroundTapInBubble(onBackgroundTap) }
                            }
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .animateContentSize()
                                    .clip(userBubbleShape)
                                    .combinedClickable(
                                        onLongClick = onUserBubbleLongClick,
                                        onClick = onUserBubbleClick
                                    ),
                                color = MaterialTheme.colorScheme.primary,
                                shadowElevation = 1.dp
                            ) {
                                UserBubbleContent(message = message)
                            }
                        } else {
                            val messageText = message.text
                            // Splitting runs only when the text changes, not on every
                            // recomposition or clock tick. The key messageText and message.text
                            // hold the same value.
                            val renderSegments = remember(messageText) {
                                ThinkTagProcessor.splitToSegments(message.text)
                            }
                            // This flag is cached under the same key as the segments it is
                            // computed from, so the two always agree.
                            val hasThinkTagSegment = remember(messageText) {
                                renderSegments.any { it is ThinkTagProcessor.RenderSegment.ThinkSegment }
                            }
                            // associateBy keeps the last entry for each index, so if thinkMeta
                            // holds duplicate indices, the later entry wins.
                            val thinkMetaByIndex = remember(message.thinkMeta) {
                                message.thinkMeta.associateBy { it.index }
                            }

                            // While streaming and before any think segment appears, the whole
                            // reply goes into one bubble driven by animatedRatio. Once a think
                            // segment shows up or streaming ends, the reply is drawn per segment
                            // instead, and animatedRatio is no longer used for it.
                            if (isStreamingMessage && !hasThinkTagSegment) {
                                val onAssistantBubbleLongClick = remember(haptics, message) {
                                    {
                                        showContextMenu(
                                            haptics = haptics,
                                            message = message,
                                            contextMenuMessage = contextMenuMessage
                                        )
                                    }
                                }
                                val onAssistantBubbleClick = remember(onBackgroundTap) {
                                    { handleBackgroundTapInBubble(onBackgroundTap) }
                                }
                                Surface(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .animateContentSize()
                                        .clip(primaryBubbleShape)
                                        .combinedClickable(
                                            onLongClick = onAssistantBubbleLongClick,
                                            onClick = onAssistantBubbleClick
                                        ),
                                    color = MaterialTheme.colorScheme.surfaceVariant,
                                    shadowElevation = 1.dp
                                ) {
                                    AssistantBubbleContent(
                                        message = message,
                                        animatedRatio = animatedRatio
                                    )
                                }
                            } else {
                                // Segments are drawn in the order the processor returns them, so
                                // think bubbles and answer text keep their positions in the reply.
                                renderSegments.forEach { segment ->
                                    when (segment) {
                                        is ThinkTagProcessor.RenderSegment.TextSegment -> {
                                            // Blank text segments are skipped so that whitespace
                                            // between or around think sections does not produce
                                            // empty bubbles.
                                            if (segment.text.isNotBlank()) {
                                                // Every text segment's lambdas open the context menu
                                                // for the whole message, not for the individual
                                                // segment.
                                                val onAssistantBubbleLongClick = remember(haptics, message) {
                                                    {
                                                        showContextMenu(
                                                            haptics = haptics,
                                                            message = message,
                                                            contextMenuMessage = contextMenuMessage
                                                        )
                                                    }
                                                }
                                                val onAssistantBubbleClick = remember(onBackgroundTap) {
                                                    { handleBackgroundTapInBubble(onBackgroundTap) }
                                                }
                                                Surface(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .animateContentSize()
                                                        .clip(primaryBubbleShape)
                                                        .combinedClickable(
                                                            onLongClick = onAssistantBubbleLongClick,
                                                            onClick = onAssistantBubbleClick
                                                        ),
                                                    color = MaterialTheme.colorScheme.surfaceVariant,
                                                    shadowElevation = 1.dp
                                                ) {
                                                    TextSegmentContent(segment = segment)
                                                }
                                            }
                                        }

                                        is ThinkTagProcessor.RenderSegment.ThinkSegment -> {
                                            // meta is null when no thinkMeta entry has this
                                            // segment's index, and every branch below then falls
                                            // back to 0 seconds.
                                            val meta = thinkMetaByIndex[segment.index]
                                            // For a closed segment, a stored durationSec wins;
                                            // otherwise the time comes from the end and start
                                            // timestamps. For example, a start of 10_000 and an
                                            // end of 13_700 give 3700 / 1000 = 3, because integer
                                            // division drops the fraction. With neither value
                                            // present, the result is 0.
                                            val liveDurationSec = if (segment.isClosed) {
                                                when {
                                                    meta?.durationSec != null -> meta.durationSec
                                                    meta?.startAtMs != null && meta.endAtMs != null ->
                                                        ((meta.endAtMs - meta.startAtMs) / 1000L)
                                                            .toInt()
                                                            .coerceAtLeast(0)
                                                    else -> 0
                                                }
                                            } else {
                                                // An open segment counts from its start to the
                                                // current clock value, with negative differences
                                                // clamped to 0. For example, nowMs 25_400 and
                                                // startAtMs 20_000 give 5 seconds, and reading nowMs
                                                // here is what makes the row recompose on each tick.
                                                meta?.startAtMs?.let { start ->
                                                    ((nowMs.value - start) / 1000L)
                                                        .toInt()
                                                        .coerceAtLeast(0)
                                                } ?: 0
                                            }
                                            // The label switches from the in-progress string to
                                            // the done string as soon as the segment reports
                                            // closed, keeping the same seconds argument.
                                            val label = if (segment.isClosed) {
                                                stringResource(R.string.chat_thinking_done, liveDurationSec)
                                            } else {
                                                stringResource(R.string.chat_thinking_in_progress, liveDurationSec)
                                            }
                                            // A long press on the think bubble opens the same
                                            // message-level context menu as the text bubbles.
                                            val onThinkLongClick = remember(haptics, message) {
                                                {
                                                    showContextMenu(
                                                        haptics = haptics,
                                                        message = message,
                                                        contextMenuMessage = contextMenuMessage
                                                    )
                                                }
                                            }
                                            // A tap toggles the visibility of the message's think
                                            // content through the callback, rather than holding
                                            // that state in this row.
                                            val onThinkClick = remember(onUpdateMessageThinkVisibility, message) {
                                                {
                                                    toggleThinkVisibility(
                                                        onUpdateMessageThinkVisibility = onUpdateMessageThinkVisibility,
                                                        message = message
                                                    )
                                                }
                                            }

                                            // Unlike the placeholder above, this bubble is given a
                                            // content lambda, so it shows the think text beneath
                                            // the label.
                                            ThinkingMessageBubble(
                                                text = label,
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .animateContentSize()
                                                    .clip(primaryBubbleShape)
                                                    .combinedClickable(
                                                        onLongClick = onThinkLongClick,
                                                        onClick = onThinkClick
                                                    )
                                            ) {
                                                ThinkSegmentContent(
                                                    message = message,
                                                    segment = segment
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Citations and tool events are shown only for assistant messages and come
                    // after all text segments.
                    if (!isUser && message.citations.isNotEmpty()) {
                        CitationList(message.citations)
                    }

                    if (!isUser && message.toolEvents.isNotEmpty()) {
                        ToolEventList(message.toolEvents)
                    }
                }
            }

            // The timestamp sits outside the bubble box, so it is aligned by the outer column and
            // is not covered by the bubble's click handlers.
            Text(
                text = formatTime(message.timestamp),
                modifier = timestampPadding,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
    }
}
