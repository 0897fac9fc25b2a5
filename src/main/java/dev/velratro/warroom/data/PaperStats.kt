/*
 * Aggregate trade statistics in which the numbers may be absent; close reasons are held as
 * reason-count pairs.
 */
package dev.velratro.warroom.data

data class PaperStats(
    val nTrades: Int?,
    val winRate: Double?,
    val profitFactor: Double?,
    /** 平仓原因及对应数量 */
    val closeReasons: List<Pair<String, Int>>,
)
