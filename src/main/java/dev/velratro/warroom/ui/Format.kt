package dev.velratro.warroom.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.log10

private val clockFmt = SimpleDateFormat("HH:mm:ss", Locale.US)
private val shortFmt = SimpleDateFormat("MM-dd HH:mm", Locale.US)

// Price with precision adapted to the magnitude of the value
fun fmtPrice(v: Double?): String {
    if (v == null || v.isNaN() || v.isInfinite()) return "--"
    if (v == 0.0) return "0"
    val a = abs(v)
    val decimals = when {
        a >= 10000 -> 1
        a >= 100 -> 2
        a >= 1 -> 4
        else -> {
            val mag = Math.floor(log10(a)).toInt()
            (-mag - 1 + 4).coerceAtMost(12)
        }
    }
    var s = "%,.${decimals}f".format(Locale.US, v)
    if (s.contains('.')) s = s.trimEnd('0').trimEnd('.')
    return s
}

// Money amount
fun fmtMoney(v: Double?): String {
    if (v == null || v.isNaN() || v.isInfinite()) return "--"
    return "%,.2f".format(Locale.US, v)
}

// Signed amount, positive values get a leading "+"
fun fmtSigned(v: Double?): String {
    if (v == null || v.isNaN() || v.isInfinite()) return "--"
    val sign = if (v > 0) "+" else ""
    return sign + "%,.2f".format(Locale.US, v)
}

// Signed percentage with a trailing "%"
fun fmtSignedPct(v: Double?): String {
    if (v == null || v.isNaN() || v.isInfinite()) return "--"
    val sign = if (v > 0) "+" else ""
    return sign + "%.2f".format(Locale.US, v) + "%"
}

// Percentage with a trailing "%"
fun fmtPct(v: Double?): String {
    if (v == null || v.isNaN() || v.isInfinite()) return "--"
    return "%.2f".format(Locale.US, v) + "%"
}

// Rate: values up to 1.0 are treated as fractions and scaled to percent
fun fmtRate(v: Double?): String {
    if (v == null || v.isNaN() || v.isInfinite()) return "--"
    val pct = if (v <= 1.0) v * 100.0 else v
    return "%.1f".format(Locale.US, pct) + "%"
}

fun fmt2(v: Double?): String {
    if (v == null || v.isNaN() || v.isInfinite()) return "--"
    return "%.2f".format(Locale.US, v)
}

fun fmt3(v: Double?): String {
    if (v == null || v.isNaN() || v.isInfinite()) return "--"
    return "%.3f".format(Locale.US, v)
}

// Quantity: large values use one format, smaller ones another with trailing zeros trimmed
fun fmtQty(v: Double?): String {
    if (v == null || v.isNaN() || v.isInfinite()) return "--"
    return if (abs(v) >= 1000.0) {
        "%,.2f".format(Locale.US, v)
    } else {
        var s = "%.6f".format(Locale.US, v)
        if (s.contains('.')) s = s.trimEnd('0').trimEnd('.')
        s
    }
}

// Leverage: whole numbers and fractional values use separate formats
fun fmtLev(v: Double?): String {
    if (v == null || v.isNaN() || v.isInfinite()) return "--"
    return if (v == Math.floor(v)) "%.0f".format(Locale.US, v) else "%.1f".format(Locale.US, v)
}

// Seconds to a short age (<90s seconds / <90min minutes / <48h hours / days); "--" when missing or negative
fun fmtAgeS(sec: Long?): String {
    if (sec == null || sec < 0) return "--"
    return when {
        sec < 90 -> "${sec}s"
        sec < 5400 -> "${sec / 60}m"
        sec < 172800 -> "${sec / 3600}h"
        else -> "${sec / 86400}d"
    }
}

// Age of tMs in whole seconds relative to nowMs (or the wall clock when nowMs is null), never negative
fun ageSec(nowMs: Long?, tMs: Long?): Long? {
    if (tMs == null) return null
    val now = nowMs ?: System.currentTimeMillis()
    return ((now - tMs) / 1000).coerceAtLeast(0L)
}

fun fmtClock(ms: Long): String = clockFmt.format(Date(ms))

fun fmtShortTime(ms: Long?): String = if (ms == null) "--" else shortFmt.format(Date(ms))
