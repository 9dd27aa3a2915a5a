/*
 * Builds the app's dark Material 3 theme from the Color.kt constants and the Typography value, and
 * adds a modifier that highlights a focused element. ZaldeBexTheme applies DarkColorScheme in
 * every case, and surfaceDark and panelBorder expose two of the colors under lowercase names.
 */
package app.zaldebex.player.ui.theme

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Color roles not set here keep darkColorScheme's defaults; outlineVariant is PanelBorder at 65%
 * alpha.
 */
private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = CyanAccent,
    onPrimary = DarkBackground,
    primaryContainer = CyanContainer,
    onPrimaryContainer = TextPrimary,
    secondary = TextSecondary,
    onSecondary = DarkBackground,
    tertiary = FireRed,
    onTertiary = TextPrimary,
    background = DarkBackground,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceElevated,
    onSurfaceVariant = TextSecondary,
    outline = PanelBorder,
    outlineVariant = PanelBorder.copy(alpha = 0.65f),
)

@Composable
fun ZaldeBexTheme(
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content,
    )
}

/** Adds a white border and a cyan shadow when [isFocused] is true. */
fun Modifier.focusGlow(isFocused: Boolean): Modifier {
    // When the element is not focused, the receiver is returned unchanged, so callers can chain
    // this modifier every time.
    if (!isFocused) return this
    // The border and the shadow use the same 12.dp rounded shape, so their outlines line up.
    return this
        .border(4.dp, Color.White, RoundedCornerShape(12.dp))
        .shadow(
            elevation = 12.dp,
            shape = RoundedCornerShape(12.dp),
            ambientColor = CyanAccent,
            spotColor = CyanAccent,
        )
}

val surfaceDark = SurfaceDark
val panelBorder = PanelBorder
