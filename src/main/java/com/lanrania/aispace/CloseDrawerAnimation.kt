/*
 * Animates the drawer closed by springing its offset down to the minimum.
 */
package com.lanrania.aispace

import androidx.compose.animation.core.spring

internal suspend fun closeDrawerAnimation(
    drawerOffset: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    minDrawerOffset: Float
) {
    // Suspends until settled; a later animateTo or snapTo on this Animatable cancels it.
    drawerOffset.animateTo(
        minDrawerOffset,
        animationSpec = spring(stiffness = 400f)
    )
}
