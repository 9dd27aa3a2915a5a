/*
 * Fixed ARGB color constants that the dark color scheme and the focus glow in Theme.kt are built
 * from.
 */
package app.zaldebex.player.ui.theme

import androidx.compose.ui.graphics.Color

// Brand
val FireRed = Color(0xFFFF4D55)

// Surfaces
val DarkBackground = Color(0xFF020D1A)
val SurfaceDark = Color(0xFF071C2E)
val SurfaceElevated = Color(0xFF0C263D)
val PanelBorder = Color(0xFF20455F)

// Primary / accents
val CyanAccent = Color(0xFF20D9E7)
val CyanContainer = Color(0xFF123C4C)
/**
 * Same RGB as CyanAccent, but with alpha 0x80, so it is about half transparent.
 */
val GlowColor = Color(0x8020D9E7)

// Text
val TextPrimary = Color(0xFFF4F8FC)
val TextSecondary = Color(0xFFB6C7D6)
