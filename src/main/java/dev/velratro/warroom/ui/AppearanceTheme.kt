package dev.velratro.warroom.ui

enum class AppearanceTheme(val label: String) {
    SKY(""),
    CANDY(""),
    MINT("")
}
