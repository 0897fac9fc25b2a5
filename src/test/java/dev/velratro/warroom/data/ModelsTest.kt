package dev.velratro.warroom.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModelsTest {
    @Test
    fun entryGateComesFromBtcNextLevAndItsDirectionsQualityGate() {
        // The gate comes from BTCUSDT's entry only. Pass flags accept 1 and "true" as true, and
        // the quality figures come from the by_direction entry of the gate's own direction, short
        // here, not long.
        val paper = parsePaper(JSONObject("""{"engine": {"strategy_version": "v5", "next_levs": {"BTCUSDT": {
            "direction": "short", "gate_reason": "funding", "trend_pass": 1, "funding_entry_pass": false,
            "quality_entry_pass": "true", "quality_gate": {"by_direction": {
                "long": {"n": 9, "hit_rate": 0.9, "avg_edge_pct": 0.9},
                "short": {"n": 42, "hit_rate": 0.57, "avg_edge_pct": -0.1}}}},
            "ETHUSDT": {"direction": "long"}}}}"""))
        val gate = paper.entryGate!!
        assertEquals("v5", gate.strategy)
        assertEquals("short", gate.direction)
        assertEquals("funding", gate.reason)
        assertEquals(listOf(true, false, true), listOf(gate.trendPass, gate.fundingPass, gate.qualityPass))
        assertEquals(42, gate.qualitySamples)
        assertEquals(0.57, gate.qualityHitRate!!, 1e-9)
        assertEquals(-0.1, gate.qualityEdgePct!!, 1e-9)

        // Without next_levs the gate still exists, with its fields null.
        val noLev = parsePaper(JSONObject("""{"engine": {"auto": true}}""")).entryGate!!
        assertNull(noLev.direction)
        assertNull(noLev.qualitySamples)
    }

    @Test
    fun breakEvenIsAFlagOrAPrice() {
        // be true sets the flag, a positive number gives a price, and 0 gives neither. side is
        // lowercased, and a missing id becomes -1.
        val positions = parsePaper(JSONObject("""{"positions": [
            {"id": 1, "side": "LONG", "be": true}, {"id": 2, "be": 66500.5}, {"id": 3, "be": 0}, {"side": "short"}]}""")).positions
        assertEquals(listOf(true, false, false, false), positions.map { it.beFlag })
        assertEquals(listOf(null, 66500.5, null, null), positions.map { it.bePrice })
        assertEquals("long", positions[0].side)
        assertEquals(-1L, positions[3].id)
    }

    @Test
    fun enginePositionsAreACountOrAList() {
        // positions may be a count or a list, counted by its length. t is in seconds and becomes
        // 1_800_000_000_000 ms.
        val ops = parseOps(JSONObject("""{"t": 1800000000, "message": "relay",
            "local": {"engine": {"positions": 3}}, "peer": {"engine": {"positions": [{}, {}]}}}"""))
        assertEquals(3, ops.local!!.engine!!.positions)
        assertEquals(2, ops.peer!!.engine!!.positions)
        assertEquals(1_800_000_000_000L, ops.nowMs)
        assertEquals("relay", ops.message)
    }

    @Test
    fun normalizeMsTakesSecondsOrMilliseconds() {
        // Values below 100_000_000_000 count as seconds and are multiplied by 1000. Larger values
        // are kept as milliseconds, 0 stays 0, and null stays null.
        assertEquals(1_700_000_000_000L, normalizeMs(1_700_000_000L))
        assertEquals(99_999_999_999_000L, normalizeMs(99_999_999_999L))
        assertEquals(100_000_000_000L, normalizeMs(100_000_000_000L))
        assertEquals(1_700_000_000_123L, normalizeMs(1_700_000_000_123L))
        assertEquals(0L, normalizeMs(0L))
        assertNull(normalizeMs(null))
    }
}
