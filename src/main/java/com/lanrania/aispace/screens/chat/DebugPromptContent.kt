/*
 * Renders the debug request section of a message as a title followed by either the full prompt
 * body or a short preview, chosen by message.showDebugPrompt. The body fades, expands and slides
 * in over 160 ms and leaves the same way over 140 ms. The preview is composed only while the flag
 * is false. Outside the body's exit animation, only one of the two is shown.
 */
package com.lanrania.aispace.screens.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lanrania.aispace.R
import com.lanrania.aispace.data.Message

internal class DebugPromptContent(private val message: Message) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.chat_debug_request),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // AnimatedVisibility keeps DebugPromptBody composed until its exit finishes, so for
            // about 140 ms after collapsing, the body and the preview are both on screen.
            AnimatedVisibility(
                visible = message.showDebugPrompt,
                enter = fadeIn(tween(durationMillis = 160, easing = FastOutSlowInEasing)) +
                    expandVertically(tween(durationMillis = 160, easing = FastOutSlowInEasing)) +
                    slideInVertically(
                        tween(durationMillis = 160, easing = FastOutSlowInEasing),
                        remember { { fullHeight: Int -> -fullHeight / 4 } },
                    ),
                exit = fadeOut(tween(durationMillis = 140, easing = FastOutSlowInEasing)) +
                    shrinkVertically(tween(durationMillis = 140, easing = FastOutSlowInEasing)) +
                    slideOutVertically(
                        tween(durationMillis = 140, easing = FastOutSlowInEasing),
                        remember { { fullHeight: Int -> -fullHeight / 4 } },
                    ),
            ) {
                DebugPromptBody(
                    message = message,
                )
            }
            if (!message.showDebugPrompt) {
                // Collapsed state shows only the first two lines of the prompt
                val promptPreview = remember(message.debugPromptText) {
                    val lines = message.debugPromptText.lineSequence().toList()
                    // For example, "a\nb\nc" gives "a\nb". An empty prompt gives a single empty
                    // line, so the preview is empty.
                    lines.take(2).joinToString("\n")
                }
                // maxLines still matters here, because one long line can wrap past two rows; the
                // ellipsis marks where it is cut.
                Text(
                    text = promptPreview,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
