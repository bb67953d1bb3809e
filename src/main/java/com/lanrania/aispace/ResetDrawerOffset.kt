/*
 * Springs the drawer offset back to its minimum, using the same spring as closing.
 */
package com.lanrania.aispace

import androidx.compose.animation.core.spring

internal suspend fun resetDrawerOffset(
    drawerOffset: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    minDrawerOffset: Float
) {
    drawerOffset.animateTo(
        minDrawerOffset,
        animationSpec = spring(stiffness = 400f)
    )
}
