/*
 * Holds one node's host details, engine stats, watchdog, disk and data freshness, filled by
 * parseNode.
 */
package dev.velratro.warroom.data

data class NodeInfo(
    val host: String?,
    val version: String?,
    val runtime: String?,
    val engine: EngineStats?,
    val watchdog: Watchdog?,
    val timersN: Int,
    val f2b: F2b?,
    val diskPct: Double?,
    val fresh: Fresh?,
    val fetchedAtMs: Long?,
)
