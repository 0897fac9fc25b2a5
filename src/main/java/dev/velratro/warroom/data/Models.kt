/*
 * Turns JSON payloads into the app's data classes, with parseOps, parsePaper, parseSignal and
 * parseSignalStats as the public entry points and private helpers handling nested objects. The
 * nullable readers make missing keys, JSON null, NaN and empty strings all come out as null, so an
 * absent field never shows up as zero or blank. Every timestamp except equity-curve times passes
 * through normalizeMs, so seconds and milliseconds both end up as milliseconds. Malformed list
 * entries are skipped rather than failing the whole parse.
 */
package dev.velratro.warroom.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * optDouble parses numeric strings such as "3.5", while any non-numeric value gives NaN, which is
 * mapped to null here.
 */
fun JSONObject.dOrNull(key: String): Double? {
    if (!has(key) || isNull(key)) return null
    val v = optDouble(key)
    return if (v.isNaN()) null else v
}

/**
 * Built on dOrNull, so fractions truncate toward zero (2.9 becomes 2) and numeric strings are
 * accepted too.
 */
fun JSONObject.iOrNull(key: String): Int? = dOrNull(key)?.toInt()
fun JSONObject.lOrNull(key: String): Long? = dOrNull(key)?.toLong()
/**
 * optString turns non-string values into text, so a number 5 comes back as "5".
 */
fun JSONObject.sOrNull(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val s = optString(key)
    return if (s.isNotEmpty()) s else null
}
/**
 * Strings other than "1" or a case-insensitive "true" give false, not null. For example, "yes"
 * gives false, while nested objects or arrays give null.
 */
fun JSONObject.bOrNull(key: String): Boolean? {
    if (!has(key) || isNull(key)) return null
    return when (val v = opt(key)) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v == "1" || v.equals("true", ignoreCase = true)
        else -> null
    }
}

// Positive timestamps below 1e11 are taken as seconds and converted to milliseconds.
fun normalizeMs(t: Long?): Long? {
    if (t == null) return null
    // 1_700_000_000 (seconds) becomes 1_700_000_000_000, an input already at or above 1e11 is kept
    // as is, and zero and negatives pass through unchanged.
    return if (t in 1..99_999_999_999) t * 1000 else t
}

/**
 * Reads an object of reason to count. Non-numeric counts become 0, and the sort puts the highest
 * count first.
 */
private fun parseReasons(o: JSONObject?): List<Pair<String, Int>> {
    if (o == null) return emptyList()
    val out = mutableListOf<Pair<String, Int>>()
    val it = o.keys()
    while (it.hasNext()) {
        val k = it.next()
        out += k to o.optInt(k)
    }
    return out.sortedByDescending { it.second }
}

private fun parseEngine(o: JSONObject?): EngineStats? {
    if (o == null) return null
    return EngineStats(
        equity = o.dOrNull("equity"),
        upnl = o.dOrNull("upnl"),
        drawdownPct = o.dOrNull("drawdown_pct"),
        nTrades = o.iOrNull("n_trades"),
        winRate = o.dOrNull("win_rate"),
        pf = o.dOrNull("pf"),
        positions = (o.opt("positions").let { p ->
            when (p) { is Number -> p.toInt(); is JSONArray -> p.length(); else -> null }
        }),
        auto = o.bOrNull("auto"),
        halted = o.bOrNull("halted"),
        closeReasons = parseReasons(o.optJSONObject("close_reasons")),
    )
}

private fun parseWatchdog(o: JSONObject?): Watchdog? {
    if (o == null) return null
    val actions = o.optJSONArray("actions")
    // Keeps only the last action, as text. A missing or empty array leaves lastAction null and
    // nActions 0.
    val lastAction = actions?.takeIf { it.length() > 0 }?.opt(actions.length() - 1)?.toString()
    return Watchdog(
        tMs = normalizeMs(o.lOrNull("t")),
        apiOk = o.bOrNull("api_ok"),
        lastAction = lastAction,
        nActions = actions?.length() ?: 0,
    )
}

private fun parseNode(o: JSONObject?): NodeInfo? {
    if (o == null) return null
    return NodeInfo(
        host = o.sOrNull("host"),
        version = o.sOrNull("version"),
        runtime = o.sOrNull("runtime"),
        engine = parseEngine(o.optJSONObject("engine")),
        watchdog = parseWatchdog(o.optJSONObject("watchdog")),
        timersN = o.optJSONArray("timers")?.length() ?: 0,
        f2b = o.optJSONObject("f2b")?.let {
            F2b(it.iOrNull("now"), it.iOrNull("total"))
        },
        diskPct = o.dOrNull("disk_pct"),
        fresh = o.optJSONObject("fresh")?.let {
            Fresh(it.lOrNull("news_age_s"), it.lOrNull("snapshot_age_s"), it.iOrNull("snapshots_n"))
        },
        fetchedAtMs = normalizeMs(o.lOrNull("fetched_at")),
    )
}

/**
 * local and peer are parsed independently, so either can be null while the other is filled.
 */
fun parseOps(o: JSONObject) = Ops(
    nowMs = normalizeMs(o.lOrNull("t")),
    local = parseNode(o.optJSONObject("local")),
    peer = parseNode(o.optJSONObject("peer")),
    message = o.sOrNull("message"),
)

private fun parsePosition(o: JSONObject): Position {
    // The "be" field is either a boolean flag or a positive break-even price. A number never sets
    // the flag, and zero or a negative number leaves both at their defaults.
    val beRaw = o.opt("be")
    var beActive = false
    var bePrice: Double? = null
    when (beRaw) {
        is Boolean -> beActive = beRaw
        is Number -> { val d = beRaw.toDouble(); if (d > 0.0) bePrice = d }
    }
    return Position(
        id = o.lOrNull("id") ?: -1L,
        symbol = o.sOrNull("symbol") ?: "?",
        side = (o.sOrNull("side") ?: "?").lowercase(),
        mode = (o.sOrNull("mode") ?: "perp").lowercase(),
        entry = o.dOrNull("entry"),
        qty = o.dOrNull("qty"),
        sl = o.dOrNull("sl"),
        tp = o.dOrNull("tp"),
        lev = o.dOrNull("lev"),
        margin = o.dOrNull("margin"),
        upnl = o.dOrNull("upnl"),
        roePct = o.dOrNull("roe_pct"),
        beFlag = beActive,
        bePrice = bePrice,
        lockedR = o.dOrNull("locked_r"),
        openedAtMs = normalizeMs(o.lOrNull("opened_at")),
    )
}

fun parsePaper(o: JSONObject): PaperState {
    val prices = mutableMapOf<String, Double>()
    o.optJSONObject("prices")?.let { p ->
        p.keys().forEach { k -> p.dOrNull(k)?.let { prices[k] = it } }
    }
    val acct = o.optJSONObject("account")?.let {
        Account(
            equity = it.dOrNull("equity"),
            upnl = it.dOrNull("upnl"),
            realized = it.dOrNull("realized"),
            feesPaid = it.dOrNull("fees_paid"),
            drawdownPct = it.dOrNull("drawdown_pct"),
        )
    }
    val stats = o.optJSONObject("stats")?.let {
        PaperStats(
            nTrades = it.iOrNull("n_trades"),
            winRate = it.dOrNull("win_rate"),
            profitFactor = it.dOrNull("profit_factor"),
            closeReasons = parseReasons(it.optJSONObject("close_reasons")),
        )
    }
    val positions = mutableListOf<Position>()
    o.optJSONArray("positions")?.let { arr ->
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { positions += parsePosition(it) }
    }
    val engine = o.optJSONObject("engine")
    val curve = mutableListOf<Pair<Long, Double>>()
    o.optJSONArray("equity_curve")?.let { arr ->
        for (i in 0 until arr.length()) {
            // Each point must be an array [time, value]. Non-arrays, points shorter than two and
            // NaN values are skipped, and time is not normalized, with a non-numeric time read as
            // 0.
            val pt = arr.optJSONArray(i) ?: continue
            if (pt.length() >= 2) {
                val y = pt.optDouble(1)
                if (!y.isNaN()) curve += pt.optLong(0) to y
            }
        }
    }
    // Only the BTCUSDT entry of next_levs is read.
    val nextLev = engine?.optJSONObject("next_levs")?.optJSONObject("BTCUSDT")
    val dir = nextLev?.sOrNull("direction")
    val quality = nextLev?.optJSONObject("quality_gate")
        ?.optJSONObject("by_direction")?.optJSONObject(dir ?: "")
    // Always built, even when the engine block is missing, in which case every field is null.
    val gate = EntryGate(
        strategy = engine?.sOrNull("strategy_version"),
        direction = dir,
        reason = nextLev?.sOrNull("gate_reason"),
        trendPass = nextLev?.bOrNull("trend_pass"),
        fundingPass = nextLev?.bOrNull("funding_entry_pass"),
        qualityPass = nextLev?.bOrNull("quality_entry_pass"),
        fundingRate = nextLev?.dOrNull("funding_rate"),
        fundingSideMax = nextLev?.dOrNull("funding_side_max"),
        qualitySamples = quality?.iOrNull("n"),
        qualityHitRate = quality?.dOrNull("hit_rate"),
        qualityEdgePct = quality?.dOrNull("avg_edge_pct"),
    )
    return PaperState(
        ok = o.optBoolean("ok", true),
        prices = prices,
        account = acct,
        stats = stats,
        positions = positions,
        auto = engine?.bOrNull("auto"),
        halted = engine?.bOrNull("halted"),
        entryGate = gate,
        equityCurve = curve,
        generatedAtMs = normalizeMs(o.lOrNull("generated_at")),
    )
}

fun parseSignal(o: JSONObject): Signal = Signal(
    direction = o.sOrNull("direction")?.lowercase(),
    combined = o.dOrNull("combined"),
    threshold = o.dOrNull("threshold"),
    momentum = o.dOrNull("momentum"),
    price = o.dOrNull("price"),
)

fun parseSignalStats(o: JSONObject): SignalStats {
    // Only the 30-minute horizon is read, and the other horizons are ignored.
    val h30 = o.optJSONObject("horizons")?.optJSONObject("30m")
    return SignalStats(
        hitRate30m = h30?.dOrNull("hit_rate"),
        n30m = h30?.iOrNull("directional_n"),
    )
}
