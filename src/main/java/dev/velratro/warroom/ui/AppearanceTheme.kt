/*
 * Selectable themes with display labels; AppearanceState persists entries by name.
 */
package dev.velratro.warroom.ui

enum class AppearanceTheme(val label: String) {
    SKY("晴空"),
    CANDY("糖果"),
    MINT("薄荷")
}
