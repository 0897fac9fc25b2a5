package dev.velratro.warroom.data

import org.junit.Assert.assertEquals
import org.junit.Test

class OpsAlertsTest {
    private val now = 1_800_000_000_000L

    /**
     * The defaults stay below every threshold, so a node built from them alone yields all-healthy.
     */
    private fun engine(drawdownPct: Double? = 2.0, halted: Boolean? = false) =
        EngineStats(1000.0, 0.0, drawdownPct, 10, 0.5, 1.2, 1, true, halted, emptyList())

    private fun node(
        engine: EngineStats? = engine(),
        watchdog: Watchdog? = Watchdog(now - 10_000, true, null, 0),
        diskPct: Double? = 40.0,
        fresh: Fresh? = Fresh(60, 30, 10),
    ) = NodeInfo("h", "1", "rt", engine, watchdog, 1, null, diskPct, fresh, null)

    /**
     * The peer defaults to a healthy node, so each list holds the local alerts, or all-healthy
     * when there are none.
     */
    private fun codes(local: NodeInfo?, peer: NodeInfo? = node(), error: String? = null) =
        evaluateOpsAlerts(Ops(now, local, peer, null), error, now).map { it.code }

    @Test
    fun eachThresholdHasWarningAndCriticalSides() {
        // The thresholds are drawdown 12/20 %, disk 80/90 %, watchdog age 180/600 s, snapshot age
        // 120/300 s and news age 900/3600 s. Each side is inclusive, so 11.99 still passes.
        assertEquals(listOf("all-healthy"), codes(node(engine(drawdownPct = 11.99))))
        assertEquals(listOf("drawdown-warning"), codes(node(engine(drawdownPct = 12.0))))
        assertEquals(listOf("drawdown-critical"), codes(node(engine(drawdownPct = 20.0))))
        assertEquals(listOf("all-healthy"), codes(node(diskPct = 79.9)))
        assertEquals(listOf("disk-warning"), codes(node(diskPct = 80.0)))
        assertEquals(listOf("disk-critical"), codes(node(diskPct = 90.0)))
        assertEquals(listOf("all-healthy"), codes(node(watchdog = Watchdog(now - 179_999, true, null, 0))))
        assertEquals(listOf("watchdog-stale"), codes(node(watchdog = Watchdog(now - 180_000, true, null, 0))))
        assertEquals(listOf("watchdog-stale-critical"), codes(node(watchdog = Watchdog(now - 600_000, true, null, 0))))
        assertEquals(listOf("all-healthy"), codes(node(fresh = Fresh(899, 119, 1))))
        assertEquals(listOf("snapshot-stale"), codes(node(fresh = Fresh(60, 120, 1))))
        assertEquals(listOf("snapshot-critical"), codes(node(fresh = Fresh(60, 300, 1))))
        assertEquals(listOf("news-stale"), codes(node(fresh = Fresh(900, 30, 1))))
        assertEquals(listOf("news-critical"), codes(node(fresh = Fresh(3600, 30, 1))))
    }

    @Test
    fun missingOrBrokenPartsOfANode() {
        assertEquals(listOf("node-missing"), codes(null))
        assertEquals(listOf("engine-missing"), codes(node(engine = null)))
        assertEquals(listOf("engine-halted"), codes(node(engine(halted = true))))
        assertEquals(listOf("watchdog-api"), codes(node(watchdog = Watchdog(now, false, null, 0))))
        // A missing watchdog, disk or fresh block raises nothing.
        assertEquals(listOf("all-healthy"), codes(node(watchdog = null, diskPct = null, fresh = null)))
    }

    @Test
    fun offlineOpsRaisesOnlyTheOfflineAlert() {
        // An error replaces every other alert. No ops and no error gives an empty list, not
        // all-healthy.
        assertEquals(listOf("ops-offline"), evaluateOpsAlerts(null, "HTTP 502", now).map { it.code })
        assertEquals(listOf("ops-offline"), codes(node(), error = "连接超时"))
        assertEquals(emptyList<String>(), evaluateOpsAlerts(null, null, now))
    }

    @Test
    fun alertsAreOrderedBySeverityThenScopeThenCode() {
        // Peer: news 4000 s is critical and disk 85 a warning. Local: disk 95 is critical and
        // drawdown 13 a warning.
        val alerts = evaluateOpsAlerts(
            Ops(now, node(engine(drawdownPct = 13.0), diskPct = 95.0), node(diskPct = 85.0, fresh = Fresh(4000, 30, 1)), null),
            null,
            now,
        )
        // Critical comes before warning, then scope text, which puts 对端 before 本机, then code.
        assertEquals(
            listOf("对端/news-critical", "本机/disk-critical", "对端/disk-warning", "本机/drawdown-warning"),
            alerts.map { "${it.scope}/${it.code}" },
        )
        assertEquals(OpsAlertSeverity.WARNING, alerts.last().severity)
    }
}
