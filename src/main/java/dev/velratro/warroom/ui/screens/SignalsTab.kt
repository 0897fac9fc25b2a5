/*
 * Renders the signals tab as a pull-to-refresh list driven by AppViewModel state: an error card
 * when no signals are held and an error is set, a loading card when none are held yet, otherwise
 * one card per symbol plus a footnote. Each card looks up the symbol's SignalRow, which may be
 * null or lack a signal, and then shows the row's error or a loading line. With a signal, it shows
 * the scores, the 30-minute hit rate and a bar comparing the combined score with the threshold.
 */
package dev.velratro.warroom.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.velratro.warroom.AppViewModel
import dev.velratro.warroom.SignalRow
import dev.velratro.warroom.ui.DirBadge
import dev.velratro.warroom.ui.ErrorCard
import dev.velratro.warroom.ui.KV
import dev.velratro.warroom.ui.LoadingCard
import dev.velratro.warroom.ui.RefreshableList
import dev.velratro.warroom.ui.SectionCard
import dev.velratro.warroom.ui.chipBg
import dev.velratro.warroom.ui.down
import dev.velratro.warroom.ui.fmt3
import dev.velratro.warroom.ui.fmtPrice
import dev.velratro.warroom.ui.fmtRate
import dev.velratro.warroom.ui.mono
import dev.velratro.warroom.ui.muted
import dev.velratro.warroom.ui.pnlColor
import dev.velratro.warroom.ui.textPrimary
import dev.velratro.warroom.ui.up
import kotlin.math.abs

@Composable
fun SignalsTab(vm: AppViewModel) {
    RefreshableList(vm.refreshing, vm::refresh) {
        when {
            // The error only shows while no signals are held; once signals exist, the else branch
            // keeps showing them whatever signalsError holds.
            vm.signals.isEmpty() && vm.signalsError != null -> item {
                ErrorBox(vm.signalsError!!, "经 kronos/market 抓取信号") { vm.refresh() }
            }
            vm.signals.isEmpty() -> item { LoadingBox("扫描信号") }
            else -> {
                // Cards follow vm.symbols rather than the map's keys, so a symbol with no entry in
                // vm.signals still gets a card, with a null row.
                items(vm.symbols) { sym -> SignalCard(sym, vm.signals[sym]) }
                item {
                    Text(
                        "综合分 = 清洗 OFI + skew ∓ neado + sweep − absorption − wallstop − crowd 等因子加权；85 分阈值 + 反穿才开仓。robustness 待 evaluate 真实值回填。",
                        color = muted, fontSize = 10.5.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun ErrorBox(message: String, hint: String, onRetry: () -> Unit) {
    ErrorCard(hint, message, onRetry)
}

@Composable
private fun LoadingBox(text: String) {
    LoadingCard(text)
}

@Composable
private fun SignalCard(sym: String, row: SignalRow?) {
    val sig = row?.signal
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only a trailing "USDT" is removed, so "BTCUSDT" shows as "BTC" and other symbols
            // show unchanged.
            Text(sym.removeSuffix("USDT"), color = textPrimary, fontSize = 17.sp,
                 fontWeight = FontWeight.Bold, fontFamily = mono)
            Spacer(Modifier.width(10.dp))
            Text(fmtPrice(sig?.price), color = muted, fontSize = 13.sp, fontFamily = mono)
            Spacer(Modifier.weight(1f))
            DirBadge(sig?.direction)
        }
        if (sig == null) {
            Spacer(Modifier.height(6.dp))
            // A row error is shown in the down color; a null row, or a row with no error, shows
            // the loading text in muted.
            Text(row?.error ?: "加载中…", color = if (row?.error != null) down else muted, fontSize = 12.sp)
        } else {
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                KV("综合分", fmt3(sig.combined), pnlColor(sig.combined), modifier = Modifier.weight(1f))
                KV("阈值", fmt3(sig.threshold), muted, modifier = Modifier.weight(1f))
                KV("动量", fmt3(sig.momentum), pnlColor(sig.momentum), modifier = Modifier.weight(1f))
                val hr = row?.stats
                KV("30m 命中",
                   (hr?.hitRate30m?.let { fmtRate(it) + (hr.n30m?.let { n -> " n=$n" } ?: "") } ?: "--"),
                   if ((hr?.hitRate30m ?: 0.0) > 0) up else muted, modifier = Modifier.weight(1.3f))
            }
            // 综合分强度条（相对阈值）
            val dir = sig.direction
            // Only the exact strings "long" and "short" get a direction color; any other value,
            // including null, falls back to muted.
            val dirCol = when (dir) { "long" -> up; "short" -> down; else -> muted }
            val comb = sig.combined
            val th = sig.threshold
            // The ratio is clamped to 1.6 and then divided by 1.6, so the bar is full at 160% of
            // the threshold. For example, combined 0.68 with threshold 0.85 gives 0.8/1.6 = 0.5, a
            // half-width bar. A missing value, or a threshold within 1e-9 of zero, gives an empty
            // bar instead of dividing by zero.
            val frac = if (comb != null && th != null && abs(th) > 1e-9)
                (abs(comb) / abs(th)).toFloat().coerceIn(0f, 1.6f) / 1.6f else 0f
            Spacer(Modifier.height(10.dp))
            // The outer box is the rounded full-width track, and the inner box fills frac of its
            // width at 55% alpha.
            Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(chipBg)) {
                Box(Modifier.fillMaxWidth(frac).fillMaxHeight().background(dirCol.copy(alpha = 0.55f)))
            }
        }
    }
}
