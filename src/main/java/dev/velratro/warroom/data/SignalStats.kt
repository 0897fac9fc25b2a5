/*
 * Immutable pair of nullable values, hitRate30m and n30m, compared structurally.
 */
package dev.velratro.warroom.data

data class SignalStats(val hitRate30m: Double?, val n30m: Int?)
