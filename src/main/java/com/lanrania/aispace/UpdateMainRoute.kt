/*
 * Sets the navigator's main route; a null or blank route leaves the current one.
 */
package com.lanrania.aispace

import com.lanrania.aispace.navigation.LayeredNavigatorState

internal fun updateMainRoute(
    route: String?,
    layeredNavigator: LayeredNavigatorState<OverlayRoute>
) {
    if (!route.isNullOrBlank()) {
        layeredNavigator.currentMainRoute = route
    }
}
