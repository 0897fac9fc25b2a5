/*
 * Immutable record; only nActions is non-null, the other three may be null.
 */
package dev.velratro.warroom.data

data class Watchdog(val tMs: Long?, val apiOk: Boolean?, val lastAction: String?, val nActions: Int)
