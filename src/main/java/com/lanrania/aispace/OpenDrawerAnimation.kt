/*
 * Opens the drawer: a drawer UI reset is dispatched if needed, then the offset springs up to its
 * maximum.
 */
package com.lanrania.aispace

import androidx.compose.animation.core.spring

internal suspend fun openDrawerAnimation(
    drawerOffset: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    maxDrawerOffset: Float,
    drawerResetDispatchedForCurrentOpen: androidx.compose.runtime.MutableState<Boolean>,
    drawerUiResetRequest: androidx.compose.runtime.MutableState<Int>
) {
    // Runs before animateTo, which suspends until the drawer is fully open.
    dispatchDrawerUiResetIfNeeded(
        drawerResetDispatchedForCurrentOpen = drawerResetDispatchedForCurrentOpen,
        drawerUiResetRequest = drawerUiResetRequest
    )
    drawerOffset.animateTo(
        maxDrawerOffset,
        animationSpec = spring(stiffness = 400f)
    )
}
