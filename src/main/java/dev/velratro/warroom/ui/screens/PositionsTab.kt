/*
 * Renders the paper-trading positions tab as a pull-to-refresh list. The list shows an error card,
 * a loading card, or the account summary followed by one card per open position, all read from the
 * view model's paper state. Closing a position or toggling the server auto strategy needs an admin
 * session; without one, those controls open the admin login dialog instead of acting. Two
 * remembered state variables in PositionsTab drive the dialogs: confirm holds the position
 * awaiting close confirmation, and showAdminLogin gates the login dialog.
 */
package dev.velratro.warroom.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.velratro.warroom.AppViewModel
import dev.velratro.warroom.data.PaperState
import dev.velratro.warroom.data.Position
import dev.velratro.warroom.ui.ErrorCard
import dev.velratro.warroom.ui.KV
import dev.velratro.warroom.ui.LoadingCard
import dev.velratro.warroom.ui.RefreshableList
import dev.velratro.warroom.ui.SectionCard
import dev.velratro.warroom.ui.Sparkline
import dev.velratro.warroom.ui.TagBadge
import dev.velratro.warroom.ui.accent
import dev.velratro.warroom.ui.cardBg
import dev.velratro.warroom.ui.chipBg
import dev.velratro.warroom.ui.down
import dev.velratro.warroom.ui.fmt2
import dev.velratro.warroom.ui.fmtLev
import dev.velratro.warroom.ui.fmtMoney
import dev.velratro.warroom.ui.fmtPct
import dev.velratro.warroom.ui.fmtPrice
import dev.velratro.warroom.ui.fmtQty
import dev.velratro.warroom.ui.fmtRate
import dev.velratro.warroom.ui.fmtShortTime
import dev.velratro.warroom.ui.fmtSigned
import dev.velratro.warroom.ui.fmtSignedPct
import dev.velratro.warroom.ui.mono
import dev.velratro.warroom.ui.muted
import dev.velratro.warroom.ui.pnlColor
import dev.velratro.warroom.ui.textPrimary
import dev.velratro.warroom.ui.up
import dev.velratro.warroom.ui.warn

/**
 * Lays out two label/value cells side by side; each KV gets weight 1f, so the cells split the row
 * width equally around a fixed 12dp gap.
 */
@Composable
private fun MetricPair(
    leftLabel: String,
    leftValue: String,
    leftColor: Color,
    rightLabel: String,
    rightValue: String,
    rightColor: Color,
) {
    Row(Modifier.fillMaxWidth()) {
        KV(leftLabel, leftValue, leftColor, Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        KV(rightLabel, rightValue, rightColor, Modifier.weight(1f))
    }
}

@Composable
fun PositionsTab(vm: AppViewModel) {
    val st = vm.paper
    // Null means no close dialog is shown. A position is stored here only when the close button is
    // pressed while an admin session exists.
    var confirm by remember { mutableStateOf<Position?>(null) }
    var showAdminLogin by remember { mutableStateOf(false) }
    RefreshableList(vm.refreshing, vm::refresh) {
        // The error and loading rows are mutually exclusive and appear only before any state has
        // loaded. Once st is non-null, a later paperError does not replace the account and
        // position cards.
        if (st == null && vm.paperError != null) item { PaperErrorCard(vm) }
        if (st == null && vm.paperError == null) item { LoadingCard("加载模拟盘…") }
        st?.let { s ->
            item { AccountCard(vm, s, { showAdminLogin = true }) }
            // An empty position list adds this placeholder, and the items call below then
            // contributes no rows.
            if (s.positions.isEmpty()) item { EmptyCard("暂无模拟盘持仓") }
            // The composite positionKey keeps each card's identity stable across refreshes even
            // when ids repeat. The close lambda checks adminAuthenticated at click time, so a
            // session that has ended routes the tap to the login dialog.
            items(s.positions, key = { it.positionKey })
                { PositionCard(it, s.prices[it.symbol]) { if (vm.adminAuthenticated) confirm = it else showAdminLogin = true } }
        }
    }
    if (showAdminLogin) {
        // onLogin hides the dialog right after calling loginAdmin and does not wait for the
        // outcome. The result becomes visible only through the admin badge and buttons in
        // AccountCard.
        AdminLoginDialog(
            busy = vm.adminBusy,
            onDismiss = { showAdminLogin = false },
            onLogin = { username, password ->
                vm.loginAdmin(username, password)
                showAdminLogin = false
            },
        )
    }
    // The dialog shows the Position object captured when the button was pressed. Its upnl and
    // entry text therefore stay as they were at that moment, even if a refresh delivers newer
    // positions while the dialog is open.
    confirm?.let { position ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.closePosition(position.id)
                    confirm = null
                }) { Text("确认") }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) { Text("取消") }
            },
            title = { Text("确认平仓 #${position.id}") },
            text = {
                Text(
                    "${position.symbol} ${if (position.isLong) "做多" else "做空"} @ ${fmtPrice(position.entry)}\n当前浮盈 ${fmtSigned(position.upnl)}",
                    fontFamily = mono,
                )
            },
            containerColor = cardBg,
            titleContentColor = textPrimary,
            textContentColor = muted,
        )
    }
}

@Composable
private fun PaperErrorCard(vm: AppViewModel) {
    // The retry action just triggers the same refresh used by pull-to-refresh.
    ErrorCard("模拟盘", vm.paperError) { vm.refresh() }
}

@Composable
private fun EmptyCard(text: String) {
    SectionCard { Text(text, color = muted, fontSize = 13.sp) }
}

@Composable
private fun AdminLoginDialog(
    busy: Boolean,
    onDismiss: () -> Unit,
    onLogin: (String, String) -> Unit,
) {
    // Both fields are remembered inside the dialog, so they are dropped whenever the dialog leaves
    // composition. Each new opening starts again with username "admin" and an empty password.
    var username by remember { mutableStateOf("admin") }
    var password by remember { mutableStateOf("") }
    // The login button stays disabled while a request is busy, while the username is blank, or
    // while the password is shorter than 12 characters. For example, an 11-character password
    // keeps it greyed out, and a 12-character one enables it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = !busy && username.isNotBlank() && password.length >= 12,
                onClick = { onLogin(username, password) },
            ) { Text(if (busy) "登录中" else "登录") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text("取消") } },
        title = { Text("模拟盘管理员") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text("手动平仓、自动策略开关和账户修改均需管理员会话。密码不会保存。", fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("用户名") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                // PasswordVisualTransformation masks only what is drawn on screen; the password
                // state still holds the plain text that is passed to onLogin.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
            }
        },
        containerColor = cardBg,
        titleContentColor = textPrimary,
        textContentColor = muted,
    )
}

@Composable
private fun AccountCard(vm: AppViewModel, st: PaperState, onLogin: () -> Unit) {
    val a = st.account
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("模拟盘账户", color = muted, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // halted is compared with true, so a null value is treated as not halted and shows no
            // badge or spacer.
            if (st.halted == true) TagBadge("HALTED", down)
            if (st.halted == true) Spacer(Modifier.width(8.dp))
            // Three cases are possible. A signed-in admin gets a badge and a logout button. An
            // explicit adminConfigured == false shows the not-configured badge. Anything else,
            // including a null adminConfigured, offers the login button.
            if (vm.adminAuthenticated) {
                TagBadge("ADMIN ${vm.adminUser ?: "admin"}", up)
                Spacer(Modifier.width(4.dp))
                TextButton(enabled = !vm.adminBusy, onClick = vm::logoutAdmin) { Text("退出", fontSize = 11.sp) }
            } else if (vm.adminConfigured == false) {
                TagBadge("AUTH 未配置", down)
            } else {
                TextButton(enabled = !vm.adminBusy, onClick = onLogin) { Text("管理员登录", fontSize = 11.sp) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("服务器自动策略", color = textPrimary, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            // When autoPending is non-null, it decides the switch position ahead of the server's
            // st.auto. With both null, the switch shows off.
            Switch(
                checked = vm.autoPending ?: (st.auto == true),
                enabled = !vm.adminBusy,
                onCheckedChange = { target ->
                    if (vm.adminAuthenticated) vm.setAuto(target) else onLogin()
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = up,
                    uncheckedThumbColor = muted,
                    uncheckedTrackColor = chipBg,
                    uncheckedBorderColor = muted,
                ),
            )
        }
        // The account may be null; every formatter and pnlColor call below is handed the nullable
        // value directly.
        Text(fmtMoney(a?.equity), color = textPrimary, fontSize = 34.sp, fontWeight = FontWeight.Bold, fontFamily = mono)
        Spacer(Modifier.height(8.dp))
        MetricPair("浮盈", fmtSigned(a?.upnl), pnlColor(a?.upnl), "已实现", fmtSigned(a?.realized), pnlColor(a?.realized))
        Spacer(Modifier.height(6.dp))
        // Drawdown turns red at 10.0 or above and is treated as 0 when missing. So 9.99 stays
        // textPrimary, 10.0 turns down, and null stays textPrimary.
        MetricPair("手续费", fmtMoney(a?.feesPaid), muted, "回撤", fmtPct(a?.drawdownPct), if ((a?.drawdownPct ?: 0.0) >= 10.0) down else textPrimary)
        st.entryGate?.let { gate ->
            Spacer(Modifier.height(10.dp))
            // Ready requires every gate check to be exactly true. Filtered means a real direction
            // was chosen but some check failed. For example, direction "long" with fundingPass
            // false is FILTERED, while direction "flat" is neither ready nor filtered and shows
            // WAIT.
            val ready = gate.direction != "flat" && gate.trendPass == true && gate.fundingPass == true && gate.qualityPass == true
            val filtered = gate.direction != null && gate.direction != "flat" && !ready
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    gate.strategy ?: "策略状态",
                    color = accent,
                    fontSize = 11.sp,
                    fontFamily = mono,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                TagBadge(if (ready) "ENTRY READY" else if (filtered) "FILTERED" else "WAIT", if (ready) up else if (filtered) down else muted)
            }
            Spacer(Modifier.height(4.dp))
            Row(Modifier.fillMaxWidth()) {
                // Only the exact strings "long" and "short" get direction colours; any other
                // value, or the "--" shown for null, is muted.
                KV("BTC方向", gate.direction ?: "--", if (gate.direction == "long") up else if (gate.direction == "short") down else muted, Modifier.weight(1f))
                KV("趋势", if (gate.trendPass == true) "通过" else "等待", if (gate.trendPass == true) up else warn, Modifier.weight(1f))
                KV("资金费", if (gate.fundingPass == true) "通过" else "拦截", if (gate.fundingPass == true) up else down, Modifier.weight(1f))
                // The text shows the hit rate, but its colour comes from qualityPass. A missing or
                // false pass is red even when a rate is displayed.
                KV("质量", gate.qualityHitRate?.let { fmtRate(it) } ?: "--", if (gate.qualityPass == true) up else down, Modifier.weight(1f))
            }
            // Each detail is added only when its field is present, and the funding max is appended
            // only alongside a funding rate. With nothing present, the list is empty and no detail
            // line is drawn.
            val details = buildList {
                gate.fundingRate?.let { add("资金费 ${fmtSignedPct(it)}${gate.fundingSideMax?.let { max -> " / max ${fmtSignedPct(max)}" }.orEmpty()}") }
                gate.qualitySamples?.let { add("质量样本 $it") }
                gate.qualityEdgePct?.let { add("4h边际 ${fmtSignedPct(it)}") }
            }
            if (details.isNotEmpty()) {
                Text(details.joinToString(" · "), color = muted, fontSize = 10.sp, fontFamily = mono)
            }
            // The reason is shown only for the FILTERED state; a blank or null reason shows
            // nothing.
            if (filtered && !gate.reason.isNullOrBlank()) {
                Spacer(Modifier.height(3.dp))
                Text("拦截: ${gate.reason}", color = down, fontSize = 10.sp, fontFamily = mono)
            }
        }
        // At least two points are required before drawing the equity sparkline.
        if (st.equityCurve.size >= 2) {
            Spacer(Modifier.height(10.dp))
            Sparkline(st.equityCurve, Modifier.fillMaxWidth().height(46.dp))
        }
        st.stats?.let { s ->
            Spacer(Modifier.height(8.dp))
            // A null trade count prints "--"; win rate and profit factor are passed to their
            // formatters as they are.
            Text(
                "交易 ${s.nTrades ?: "--"} · 胜率 ${fmtRate(s.winRate)} · PF ${fmt2(s.profitFactor)}",
                color = muted, fontSize = 11.sp, fontFamily = mono,
            )
        }
    }
}

@Composable
private fun PositionCard(pos: Position, price: Double?, onClose: () -> Unit) {
    SectionCard {
        // 头：symbol · 方向 · 现货/杠杆 · 浮盈
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only a trailing "USDT" is stripped, so "BTCUSDT" shows "BTC", while any other symbol
            // is shown unchanged.
            Text(pos.symbol.removeSuffix("USDT"), color = textPrimary,
                fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = mono)
            Spacer(Modifier.width(8.dp))
            TagBadge(if (pos.isLong) "做多" else "做空", if (pos.isLong) up else down)
            Spacer(Modifier.width(6.dp))
            // Every mode other than the exact string "spot" is labelled as perpetual, with the
            // leverage formatted from lev.
            if (pos.mode == "spot") TagBadge("现货", accent) else TagBadge("永续 x${fmtLev(pos.lev)}", accent)
            // Either the flag or a present break-even price is enough to show the BE badge.
            if (pos.beFlag || pos.bePrice != null) { Spacer(Modifier.width(6.dp)); TagBadge("BE", warn) }
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                Text(fmtSigned(pos.upnl), color = pnlColor(pos.upnl), fontSize = 15.sp,
                    fontWeight = FontWeight.Bold, fontFamily = mono)
                // The ROE line appears only when roePct is present, coloured by its own sign.
                pos.roePct?.let { Text(fmtSignedPct(it), color = pnlColor(it), fontSize = 11.sp, fontFamily = mono) }
            }
        }
        Spacer(Modifier.height(10.dp))
        // 价格/数量行
        MetricPair("开仓价", fmtPrice(pos.entry), textPrimary, "现价", fmtPrice(price), textPrimary)
        Spacer(Modifier.height(6.dp))
        MetricPair("数量", fmtQty(pos.qty), textPrimary, "保证金", fmtMoney(pos.margin), textPrimary)
        Spacer(Modifier.height(6.dp))
        MetricPair("止损 SL", fmtPrice(pos.sl), down, "止盈 TP", fmtPrice(pos.tp), up)
        Spacer(Modifier.height(6.dp))
        // Locked R is green only when strictly positive; zero, negative and missing values are
        // muted, and a missing value prints "--".
        MetricPair("锁定R", pos.lockedR?.let { fmt2(it) } ?: "--",
            if ((pos.lockedR ?: 0.0) > 0.0) up else muted, "开仓于", fmtShortTime(pos.openedAtMs), muted)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            pos.bePrice?.let { Text("保本价 ${fmtPrice(it)}", color = warn, fontSize = 11.sp, fontFamily = mono) }
            Spacer(Modifier.weight(1f))
            // This button always forwards to onClose; the admin check and confirmation happen in
            // the PositionsTab callback.
            OutlinedButton(
                onClick = onClose,
                border = BorderStroke(1.dp, down.copy(alpha = 0.6f)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = down),
            ) { Text("平仓", fontSize = 12.sp) }
        }
    }
}

/**
 * Only "long" or "buy" count as long; every other side value, including unknown ones, is rendered
 * as a short.
 */
private val Position.isLong: Boolean get() = side == "long" || side == "buy"

/** 列表 key：服务器未给 id（-1）时仍唯一。 */
private val Position.positionKey: String get() = "$id/$symbol/$side/$openedAtMs"
