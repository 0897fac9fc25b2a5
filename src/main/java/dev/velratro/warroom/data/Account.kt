/*
 * Holds nullable account figures, so missing values stay absent.
 */
package dev.velratro.warroom.data

data class Account(
    val equity: Double?,
    val upnl: Double?,
    val realized: Double?,
    val feesPaid: Double?,
    val drawdownPct: Double?,
)
