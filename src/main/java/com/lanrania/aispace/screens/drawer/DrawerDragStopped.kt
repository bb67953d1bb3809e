/*
 * Forwards the velocity at which a drawer drag stopped to the stored callback.
 */
package com.lanrania.aispace.screens.drawer

internal class DrawerDragStopped(
    private val onDrawerDragStopped: (Float) -> Unit,
) {
    fun invoke(velocity: Float) {
        onDrawerDragStopped(velocity)
    }
}
