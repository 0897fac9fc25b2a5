/*
 * Defines three fixed colour palettes and exposes their colours as top-level getters that read
 * AppearanceState.palette on every access. Nothing is cached, so callers always get the current
 * theme's colours. WarRoomTheme maps the active palette onto a Material 3 light colour scheme
 * around its content. Because the palette comes from Compose state, reading it during composition
 * ties recomposition to selectTheme.
 */
package dev.velratro.warroom.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily

/**
 * Colours are ARGB. Entries whose alpha byte is below FF, such as glass at B3, are translucent and
 * let the canvas or content show through.
 */
internal val SkyPalette = WarRoomPalette(
    canvas = Color(0xFFF5F8FF),
    glass = Color(0xB3FFFFFF),
    navigation = Color(0xC2FFFFFF),
    text = Color(0xFF27304A),
    muted = Color(0xFF6D7690),
    up = Color(0xFF008F72),
    down = Color(0xFFD84D71),
    accent = Color(0xFF536DFE),
    warn = Color(0xFFB57700),
    chip = Color(0xA8E9EEFF),
    border = Color(0xD9FFFFFF),
    glow = Color(0xFF72D7FF)
)

/**
 * Same fields as SkyPalette. Glass and navigation alpha match Sky, while border uses E5 instead of
 * D9.
 */
internal val CandyPalette = WarRoomPalette(
    canvas = Color(0xFFFFF4FA),
    glass = Color(0xB3FFFFFF),
    navigation = Color(0xC2FFFFFF),
    text = Color(0xFF452B49),
    muted = Color(0xFF846B86),
    up = Color(0xFF009C7C),
    down = Color(0xFFD83E70),
    accent = Color(0xFFEF5B9A),
    warn = Color(0xFFA96A00),
    chip = Color(0xA8FFE3F1),
    border = Color(0xE5FFFFFF),
    glow = Color(0xFFFF8FC3)
)

/**
 * Only reached through the MINT branch in AppearanceState.palette.
 */
internal val MintPalette = WarRoomPalette(
    canvas = Color(0xFFF1FFFB),
    glass = Color(0xB3FFFFFF),
    navigation = Color(0xC2FFFFFF),
    text = Color(0xFF1E3C42),
    muted = Color(0xFF657E82),
    up = Color(0xFF008B6A),
    down = Color(0xFFD75068),
    accent = Color(0xFF008F9C),
    warn = Color(0xFFAD7100),
    chip = Color(0xA8DDF8F3),
    border = Color(0xE5FFFFFF),
    glow = Color(0xFF56DCC5)
)

// Computed properties read the current palette, so colours follow the selected theme.
val bg: Color get() = AppearanceState.palette.canvas
val cardBg: Color get() = AppearanceState.palette.glass
val navigationBg: Color get() = AppearanceState.palette.navigation
val textPrimary: Color get() = AppearanceState.palette.text
val muted: Color get() = AppearanceState.palette.muted
val up: Color get() = AppearanceState.palette.up
val down: Color get() = AppearanceState.palette.down
val accent: Color get() = AppearanceState.palette.accent
val warn: Color get() = AppearanceState.palette.warn
val chipBg: Color get() = AppearanceState.palette.chip
val glassBorder: Color get() = AppearanceState.palette.border
val themeGlow: Color get() = AppearanceState.palette.glow

// Monospace font family
val mono: GenericFontFamily = FontFamily.Monospace

@Composable
fun WarRoomTheme(content: @Composable () -> Unit) {
    // Reading palette here subscribes this composable to the theme state, so the scheme below is
    // rebuilt after selectTheme.
    val palette = AppearanceState.palette
    // Only the listed slots take palette colours; the rest keep lightColorScheme defaults. Surface
    // uses the translucent glass colour, and outline uses muted rather than the border colour.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = palette.accent,
            onPrimary = Color.White,
            secondary = palette.up,
            onSecondary = Color.White,
            secondaryContainer = palette.chip,
            onSecondaryContainer = palette.text,
            background = palette.canvas,
            onBackground = palette.text,
            surface = palette.glass,
            onSurface = palette.text,
            surfaceVariant = palette.chip,
            onSurfaceVariant = palette.muted,
            error = palette.down,
            onError = Color.White,
            outline = palette.muted
        ),
        typography = Typography(),
        content = content
    )
}
