/*
 * Defines the app's dark palette once and maps it onto a Material 3 dark color scheme that
 * IxnolixTheme wraps around its content. Each lower-case value aliases an upper-case color, and
 * its JvmName is needed because both names would otherwise compile to the same getter and clash.
 */
package com.ixnolix.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each value is a 32-bit ARGB literal; the leading FF alpha makes every palette color fully
 * opaque.
 */
val Ink = Color(0xFF090B0F)
val Surface = Color(0xFF12161D)
val SurfaceRaised = Color(0xFF1A202A)
val Red = Color(0xFFFF334D)
val White = Color(0xFFF4F5F7)
val Muted = Color(0xFF9AA3B2)
val Line = Color(0xFF252C38)
val Green = Color(0xFF6CE5B1)
val Amber = Color(0xFFF1BC69)

// The screens read the same palette under lower-case names (other JVM getters than the upper-case ones).
@get:JvmName("inkColor") val ink = Ink
@get:JvmName("surfaceColor") val surface = Surface
@get:JvmName("surfaceRaisedColor") val surfaceRaised = SurfaceRaised
@get:JvmName("redColor") val red = Red
@get:JvmName("whiteColor") val white = White
@get:JvmName("mutedColor") val muted = Muted
@get:JvmName("lineColor") val line = Line
@get:JvmName("greenColor") val green = Green
@get:JvmName("amberColor") val amber = Amber

@Composable
fun IxnolixTheme(content: @Composable () -> Unit) {
    // Only the listed roles are set and the rest keep darkColorScheme defaults; Red serves as both
    // primary and error, so error styling looks like primary styling.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Red,
            onPrimary = White,
            secondary = Green,
            background = Ink,
            onBackground = White,
            surface = Surface,
            onSurface = White,
            onSurfaceVariant = Muted,
            error = Red,
            outline = Line,
            surfaceContainer = SurfaceRaised,
        ),
        content = content,
    )
}
