/*
 * Supplies the app's Material theme from two color schemes. Each sets only primary, onPrimary,
 * primaryContainer, background and surface, and leaves the rest to the Material defaults.
 */
package com.lanrania.aispace.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF3F51B5),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDDE1FF),
    background = Color(0xFFFAFAFC),
    surface = Color(0xFFFAFAFC)
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFB8C3FF),
    onPrimary = Color(0xFF0A1A6B),
    primaryContainer = Color(0xFF2A3A8F),
    background = Color(0xFF121316),
    surface = Color(0xFF121316)
)

@Composable
fun LanraNiaTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    // darkTheme defaults to false, so the light scheme applies unless the caller passes true.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
