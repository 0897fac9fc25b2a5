/*
 * Holds one signal list row: an optional signal, its stats and an error message.
 */
package dev.velratro.warroom

import dev.velratro.warroom.data.Signal
import dev.velratro.warroom.data.SignalStats

data class SignalRow(
    val signal: Signal?,
    val stats: SignalStats?,
    val error: String?,
)
