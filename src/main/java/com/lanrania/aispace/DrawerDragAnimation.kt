/*
 * Moves the drawer offset by a drag delta immediately, with no animation.
 */
package com.lanrania.aispace

internal suspend fun drawerDragAnimation(
    drawerOffset: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    delta: Float,
    minDrawerOffset: Float,
    maxDrawerOffset: Float
) {
    // Clamped to the range: value 100, delta 50, max 120 gives 120.
    drawerOffset.snapTo(
        (drawerOffset.value + delta).coerceIn(minDrawerOffset, maxDrawerOffset)
    )
}
