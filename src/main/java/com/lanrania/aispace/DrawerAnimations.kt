/*
 * Animates a drawer offset between a closed value (minDrawerOffset) and an open value
 * (maxDrawerOffset) using a medium-low stiffness spring. Both functions call the supplied reset
 * callback with the two state holders only on the opening path, never when closing. They suspend
 * until the spring animation ends.
 */
package com.lanrania.aispace

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

// Opens the drawer on a positive fling or when it is past the halfway point, otherwise closes it.
internal suspend fun settleDrawerAnimation(
    velocity: Float,
    drawerOffset: Animatable<Float, AnimationVector1D>,
    minDrawerOffset: Float,
    maxDrawerOffset: Float,
    drawerResetDispatchedForCurrentOpen: androidx.compose.runtime.MutableState<Boolean>,
    drawerUiResetRequest: androidx.compose.runtime.MutableState<Int>,
    dispatchDrawerUiResetIfNeeded: (MutableState<Boolean>, MutableState<Int>) -> Unit
) {
    // A positive velocity always opens, whatever the position. Otherwise the threshold is
    // minDrawerOffset / 2: with minDrawerOffset -300, an offset of -100 opens and -200 closes.
    val shouldSnapOpen = velocity > 0 || drawerOffset.value > minDrawerOffset / 2f
    when {
        shouldSnapOpen -> {
            // This runs before animateTo, which suspends until the spring settles, so the reset
            // callback fires as the opening starts rather than after it.
            dispatchDrawerUiResetIfNeeded(
                drawerResetDispatchedForCurrentOpen,
                drawerUiResetRequest
            )
            drawerOffset.animateTo(
                targetValue = maxDrawerOffset,
                animationSpec = spring(stiffness = Spring.StiffnessMediumLow)
            )
        }
        else -> drawerOffset.animateTo(
            targetValue = minDrawerOffset,
            animationSpec = spring(stiffness = Spring.StiffnessMediumLow)
        )
    }
}

// Opens the drawer when it is fully closed, otherwise closes it.
internal suspend fun toggleDrawerAnimation(
    drawerOffset: Animatable<Float, AnimationVector1D>,
    minDrawerOffset: Float,
    maxDrawerOffset: Float,
    drawerResetDispatchedForCurrentOpen: androidx.compose.runtime.MutableState<Boolean>,
    drawerUiResetRequest: androidx.compose.runtime.MutableState<Int>,
    dispatchDrawerUiResetIfNeeded: (MutableState<Boolean>, MutableState<Int>) -> Unit
) {
    // This uses exact equality, so only a fully closed drawer opens. A partly dragged offset such
    // as -120 closes.
    if (drawerOffset.value == minDrawerOffset) {
        dispatchDrawerUiResetIfNeeded(
            drawerResetDispatchedForCurrentOpen,
            drawerUiResetRequest
        )
        drawerOffset.animateTo(
            targetValue = maxDrawerOffset,
            animationSpec = spring(stiffness = Spring.StiffnessMediumLow)
        )
    } else {
        drawerOffset.animateTo(
            targetValue = minDrawerOffset,
            animationSpec = spring(stiffness = Spring.StiffnessMediumLow)
        )
    }
}
