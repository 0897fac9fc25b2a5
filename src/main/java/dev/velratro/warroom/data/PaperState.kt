/*
 * Snapshot of trading state: prices keyed by symbol string, optional account, stats and control
 * flags, open positions, and an equity curve of timestamp-value pairs.
 */
package dev.velratro.warroom.data

data class PaperState(
    val ok: Boolean,
    val prices: Map<String, Double>,
    val account: Account?,
    val stats: PaperStats?,
    val positions: List<Position>,
    val auto: Boolean?,
    val halted: Boolean?,
    val entryGate: EntryGate?,
    val equityCurve: List<Pair<Long, Double>>,
    /** 数据生成时间戳（ms），可能为 null。 */
    val generatedAtMs: Long?,
)
