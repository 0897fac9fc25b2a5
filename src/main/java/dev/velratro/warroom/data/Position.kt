/*
 * One position record: identity, symbol, side and mode, with nullable price, size, stop, target,
 * leverage, margin and P&L figures, plus breakeven and locked-R tracking.
 */
package dev.velratro.warroom.data

data class Position(
    val id: Long,
    val symbol: String,
    /** 持仓方向 */
    val side: String,
    val mode: String,
    val entry: Double?,
    val qty: Double?,
    val sl: Double?,
    val tp: Double?,
    val lev: Double?,
    val margin: Double?,
    val upnl: Double?,
    val roePct: Double?,
    /** 保本价 */
    val bePrice: Double?,
    val beFlag: Boolean,
    /** 已锁定的 R 倍数 */
    val lockedR: Double?,
    val openedAtMs: Long?,
)
