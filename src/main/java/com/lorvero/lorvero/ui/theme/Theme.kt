/*
 * Defines the app's brand colors and a Compose theme wrapper that picks a light or dark Material 3
 * color scheme from the system setting. Both schemes use the same red primary, but only the light
 * scheme sets background and surface, so the dark one keeps Material defaults for those.
 */
package com.lorvero.lorvero.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

val LorveroRed = Color(0xFFF5222D)
/**
 * Both properties would otherwise compile to a getter named getLorveroRed on the JVM, so this
 * alias's getter gets a distinct name.
 */
@get:JvmName("getLorveroRedAlias")
val lorveroRed = LorveroRed

object LorveroColors {
    val Gray50 = Color(0xFFF5F5F5)
    val Text1 = Color(0xFF1A1A1A)
    val Text3 = Color(0xFF999999)
}

private val LightColors: ColorScheme = lightColorScheme(
    primary = LorveroRed,
    onPrimary = Color.White,
    background = Color(0xFFF7F7F7),
    surface = Color.White,
)

private val DarkColors: ColorScheme = darkColorScheme(
    primary = LorveroRed,
    onPrimary = Color.White,
)

@Composable
fun LorveroTheme(
    content: @Composable () -> Unit
) {
    // The system dark setting is read during composition.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = {
            // Turns off the enforced minimum touch target size for all components.
            CompositionLocalProvider(
                LocalMinimumInteractiveComponentSize provides Dp.Unspecified,
                content = content
            )
        }
    )
}
