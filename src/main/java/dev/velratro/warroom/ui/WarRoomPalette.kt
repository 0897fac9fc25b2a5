/*
 * Bundles twelve Compose colors into one value so a whole color scheme moves together.
 */
package dev.velratro.warroom.ui

import androidx.compose.ui.graphics.Color

/**
 * As a data class, copy() can change single colors.
 */
data class WarRoomPalette(
    val canvas: Color,
    val glass: Color,
    val navigation: Color,
    val text: Color,
    val muted: Color,
    val up: Color,
    val down: Color,
    val accent: Color,
    val warn: Color,
    val chip: Color,
    val border: Color,
    val glow: Color,
)
