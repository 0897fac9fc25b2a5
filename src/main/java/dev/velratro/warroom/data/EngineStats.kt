/*
 * Holds one snapshot of engine figures; every field is nullable except closeReasons, a list of
 * string-count pairs.
 */
package dev.velratro.warroom.data

data class EngineStats(
    val equity: Double?, val upnl: Double?, val drawdownPct: Double?,
    val nTrades: Int?, val winRate: Double?, val pf: Double?,
    val positions: Int?, val auto: Boolean?, val halted: Boolean?,
    val closeReasons: List<Pair<String, Int>>,
)
