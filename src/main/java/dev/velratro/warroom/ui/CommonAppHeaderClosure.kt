package dev.velratro.warroom.ui

// Default no-op action used by AppHeader
internal object CommonAppHeaderClosure : () -> Unit {
    override fun invoke() = Unit
}
