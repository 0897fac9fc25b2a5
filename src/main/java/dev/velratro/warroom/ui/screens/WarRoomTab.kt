/*
 * Renders the war-room tab as a pull-to-refresh list. It shows one engine card for each of the
 * local and peer nodes in the view model's ops snapshot, then a graded alert card built by
 * evaluateOpsAlerts from that snapshot and the ops error. With no snapshot, it shows either the
 * error detail or a waiting placeholder. With a snapshot but neither node, it shows relay setup
 * guidance. EngineCard lays out one NodeInfo as a header, money and trade stats, and a scrolling
 * row of health chips whose colours come from fixed thresholds.
 */
package dev.velratro.warroom.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.velratro.warroom.AppViewModel
import dev.velratro.warroom.data.NodeInfo
import dev.velratro.warroom.data.OpsAlert
import dev.velratro.warroom.data.OpsAlertSeverity
import dev.velratro.warroom.data.evaluateOpsAlerts
import dev.velratro.warroom.ui.KV
import dev.velratro.warroom.ui.RefreshableList
import dev.velratro.warroom.ui.SectionCard
import dev.velratro.warroom.ui.StatChip
import dev.velratro.warroom.ui.TagBadge
import dev.velratro.warroom.ui.accent
import dev.velratro.warroom.ui.ageSec
import dev.velratro.warroom.ui.down
import dev.velratro.warroom.ui.fmt2
import dev.velratro.warroom.ui.fmtAgeS
import dev.velratro.warroom.ui.fmtMoney
import dev.velratro.warroom.ui.fmtPct
import dev.velratro.warroom.ui.fmtRate
import dev.velratro.warroom.ui.fmtSigned
import dev.velratro.warroom.ui.mono
import dev.velratro.warroom.ui.muted
import dev.velratro.warroom.ui.pnlColor
import dev.velratro.warroom.ui.textPrimary
import dev.velratro.warroom.ui.up
import dev.velratro.warroom.ui.warn

/** 战情室：引擎摘要 → 分级告警。 */
@Composable
fun WarRoomTab(vm: AppViewModel) {
    // Reading the snapshot once into a local lets every branch and the alert evaluation see the
    // same value, and lets Kotlin smart-cast it after the null checks.
    val ops = vm.ops
    // Alerts are recomputed on every composition from the snapshot and the error. The alert card
    // can therefore appear next to the error card whenever evaluateOpsAlerts returns entries for a
    // null snapshot.
    val alerts = evaluateOpsAlerts(ops, vm.opsError)
    RefreshableList(vm.refreshing, vm::refresh) {
        // ── 引擎摘要（本机 + 对端指挥舱） ──
        if (ops == null && vm.opsError != null) {
            // This branch and the waiting branch split on opsError, so exactly one of them shows
            // whenever the snapshot is null.
            item {
                SectionCard {
                    Text(
                        vm.opsErrorDetail() ?: "指挥舱不可达",
                        color = down,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        // Covers the state before the first snapshot or error has arrived.
        if (ops == null && vm.opsError == null) {
            item { SectionCard { Text("等待引擎金库数据", color = muted, fontSize = 12.sp) } }
        }
        if (ops != null) {
            // The snapshot's nowMs is handed down as the reference time for the card's age chips
            // and sync text.
            ops.local?.let { a -> item { EngineCard("本机", a, ops.nowMs) } }
        }
        if (ops != null) {
            ops.peer?.let { b -> item { EngineCard("对端", b, ops.nowMs) } }
        }

        // ── 分级告警 ──
        if (alerts.isNotEmpty()) {
            item { AlertSummaryCard(alerts) }
        }
        // Fires only for a snapshot that carries no node data at all, and it sits after any alert
        // card.
        if (ops != null && ops.local == null && ops.peer == null) {
            item {
                SectionCard {
                    Text(
                        vm.relayMessage ?: "中继未配置",
                        color = warn,
                        fontSize = 12.sp,
                    )
                    Text(
                        "设置 → 配置 Oracle 中继 URL。中继需配置 COCKPIT_URL / COCKPIT_URL_B 引擎端点。",
                        color = muted,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

@Composable
fun AlertSummaryCard(alerts: List<OpsAlert>) {
    // The severity enum has exactly the three values matched in AlertRow, so these three counts
    // add up to alerts.size.
    val critical = alerts.count { alert -> alert.severity == OpsAlertSeverity.CRITICAL }
    val warning = alerts.count { alert -> alert.severity == OpsAlertSeverity.WARNING }
    val healthy = alerts.count { alert -> alert.severity == OpsAlertSeverity.HEALTHY }

    SectionCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "分级告警",
                color = textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.weight(1f))
            if (critical > 0) StatChip("严重 $critical", down)
            // The gap is added only when both neighbouring chips exist. For example, 2 critical
            // and 0 warning alerts render just "严重 2" with no spacer.
            if (critical > 0 && warning > 0) Spacer(Modifier.width(6.dp))
            if (warning > 0) StatChip("警告 $warning", warn)
            if (healthy > 0) StatChip("正常 $healthy", up)
        }
        Spacer(Modifier.height(10.dp))
        // The gap goes between rows only, never above the first row.
        alerts.forEachIndexed { index, alert ->
            if (index > 0) Spacer(Modifier.height(7.dp))
            AlertRow(alert)
        }
    }
}

@Composable
private fun AlertRow(alert: OpsAlert) {
    // This exhaustive when means a new severity value needs a colour branch here.
    val color = when (alert.severity) {
        OpsAlertSeverity.CRITICAL -> down
        OpsAlertSeverity.WARNING -> warn
        OpsAlertSeverity.HEALTHY -> up
    }
    // Clipping before the background makes the tint follow the rounded corners. Padding after the
    // background keeps the padded area tinted.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(7.dp))
            .background(color.copy(alpha = 0.12f))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TagBadge(alert.severity.label, color)
        Spacer(Modifier.width(9.dp))
        // The weight makes the column take the width left after the badge, so long titles and
        // details ellipsize instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(
                "${alert.scope} · ${alert.title}",
                color = color,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                alert.detail,
                color = muted,
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun EngineCard(role: String, n: NodeInfo, nowMs: Long?) {
    // The engine block may be null. Every stat below then falls back through its formatter, or to
    // "--" for counts.
    val e = n.engine
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TagBadge(role, accent)
            Spacer(Modifier.width(8.dp))
            Text(
                n.host ?: "-", Modifier.weight(1f), color = textPrimary, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = mono,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A halted engine shows HALTED whatever its auto flag is. With no engine or a null
            // auto flag and no halt, no badge is drawn.
            when {
                e?.halted == true -> TagBadge("HALTED", down)
                e?.auto == true -> TagBadge("AUTO", up)
                e?.auto == false -> TagBadge("手动", muted)
            }
        }
        // Nulls are dropped before joining. Version "1.2" with runtime null gives "v1.2", and when
        // both are null the empty string skips both the spacer and the text.
        listOfNotNull(
            n.version?.let { "v$it" },
            n.runtime,
        ).joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
            Spacer(Modifier.height(3.dp))
            Text(it, color = muted, fontSize = 11.sp, fontFamily = mono, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }

        Spacer(Modifier.height(10.dp))
        Text(
            fmtMoney(e?.equity), color = textPrimary, fontSize = 34.sp,
            fontWeight = FontWeight.Bold, fontFamily = mono,
        )
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            KV("浮动盈亏", fmtSigned(e?.upnl), pnlColor(e?.upnl), Modifier.weight(1f))
            // The drawdown turns red at 10 or more, so 12.5 is red. A null drawdown is treated as
            // 0 for the colour.
            KV("回撤", fmtPct(e?.drawdownPct), if ((e?.drawdownPct ?: 0.0) >= 10) down else textPrimary, Modifier.weight(1f))
            KV("持仓数", e?.positions?.toString() ?: "--", textPrimary, Modifier.weight(1f))
        }
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            KV("交易数", e?.nTrades?.toString() ?: "--", textPrimary, Modifier.weight(1f))
            KV("胜率", fmtRate(e?.winRate), textPrimary, Modifier.weight(1f))
            KV("盈亏比 PF", fmt2(e?.pf), textPrimary, Modifier.weight(1f))
        }
        // Each close reason is a name-and-count pair rendered by closeReasonText.
        if (e != null && e.closeReasons.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(
                "平仓原因  " + e.closeReasons.joinToString(" · ") { closeReasonText(it) },
                color = muted, fontSize = 11.sp, fontFamily = mono,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }

        Spacer(Modifier.height(10.dp))
        // Horizontal scrolling keeps a variable number of chips on one line instead of wrapping or
        // clipping them.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val wdAge = ageSec(nowMs, n.watchdog?.tMs)
            // The order matters. An API failure is red even when the heartbeat is fresh. Otherwise
            // an age over 180 seconds warns, for example 200s with apiOk true. A present watchdog
            // is green, and a missing one is muted.
            val wdColor = when {
                n.watchdog?.apiOk == false -> down
                wdAge != null && wdAge > 180 -> warn
                n.watchdog != null -> up
                else -> muted
            }
            // The label carries " API×" only when apiOk is explicitly false.
            StatChip(
                "看门狗 ${fmtAgeS(wdAge)}${if (n.watchdog?.apiOk == false) " API×" else ""}",
                wdColor,
            )
            n.diskPct?.let { d ->
                val c = when {
                    // With thresholds at 85 and 70, 72.4 warns. The label shows "72%" because
                    // toInt truncates.
                    d >= 85 -> down
                    d >= 70 -> warn
                    else -> muted
                }
                StatChip("磁盘 ${d.toInt()}%", c)
            }
            n.f2b?.let { f ->
                val c = if ((f.now ?: 0) > 0) warn else muted
                StatChip("f2b ${f.now ?: 0}/${f.total ?: 0}", c)
            }
            n.fresh?.let { f ->
                f.newsAgeS?.let { a -> StatChip("新闻 ${fmtAgeS(a)}", if (a > 7200) warn else muted) }
                f.snapshotAgeS?.let { a ->
                    StatChip("快照 ${fmtAgeS(a)}${f.snapshotsN?.let { "·$it" } ?: ""}", if (a > 7200) warn else muted)
                }
            }
            // The timer chip is omitted when the count is zero or negative.
            if (n.timersN > 0) StatChip("定时 ${n.timersN}")
        }
        // The last-action line appears only when the watchdog reports one, prefixed by its action
        // count.
        n.watchdog?.lastAction?.let { la ->
            Spacer(Modifier.height(6.dp))
            Text(
                "看门狗动作(${n.watchdog.nActions})  $la",
                color = muted, fontSize = 10.sp, fontFamily = mono,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // The sync-age line appears only for nodes that carry a fetch timestamp, measured against
        // the snapshot's nowMs.
        n.fetchedAtMs?.let { t ->
            Spacer(Modifier.height(4.dp))
            Text("对端数据同步于 ${fmtAgeS(ageSec(nowMs, t))} 前", color = muted, fontSize = 10.sp, fontFamily = mono)
        }
    }
}

/**
 * Formats a name-count pair, for example ("SL", 3) becomes "SL×3".
 */
private fun closeReasonText(reason: Pair<String, Int>): String = "${reason.first}×${reason.second}"
