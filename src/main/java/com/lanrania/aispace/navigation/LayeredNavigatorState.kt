package com.lanrania.aispace.navigation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Two layers: one main route, chosen from the drawer, and a stack of overlay pages above it.
 */
class LayeredNavigatorState<T>(initialMainRoute: String) {
    var currentMainRoute: String by mutableStateOf(initialMainRoute)

    val overlays = mutableStateListOf<T>()

    val currentOverlay: T? get() = overlays.lastOrNull()

    /** Switches the main route; the overlays of the previous route are dropped. */
    fun navigateMain(route: String) {
        overlays.clear()
        currentMainRoute = route
    }

    fun push(overlay: T) {
        overlays.add(overlay)
    }

    /** Removes the top overlay; false when there was none. */
    fun pop(): Boolean = overlays.removeLastOrNull() != null
}
