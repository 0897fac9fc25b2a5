/*
 * Shared Compose building blocks for the app's screens: a header bound to AppViewModel,
 * collapsible settings sections, a pull-to-refresh list, cards, badges, key-value cells and a
 * sparkline. They all draw from the same top-level colors and the mono font (muted, up, down,
 * accent, cardBg, glassBorder and others). The header reads vm.server, vm.refreshing and
 * vm.lastUpdatedMs while composing and sends taps back through vm.refresh() and vm.switchServer().
 * The other composables take their data and callbacks as parameters. Local state is limited to the
 * expanded flag that SettingsSection remembers and the pull state that RefreshableList remembers.
 */
package dev.velratro.warroom.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.velratro.warroom.AppViewModel
import dev.velratro.warroom.data.Server

/**
 * The sign of the value picks the color: 12.5 gives up, -3.0 gives down, 0.0 gives textPrimary and
 * null gives muted. NaN fails both comparisons and also lands on textPrimary.
 */
fun pnlColor(v: Double?): Color = when {
    v == null -> muted
    v > 0 -> up
    v < 0 -> down
    else -> textPrimary
}

/** 顶部吸附区：标题行 + 服务器切换 + 刷新/设置。 */
@Composable
fun AppHeader(vm: AppViewModel, onAppearanceClick: () -> Unit = {}) {
    // Background and border come before padding, so the card color and hairline span the full
    // width and only the content is inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg)
            .border(1.dp, glassBorder)
            .padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 6.dp)
    ) {
        // ── 标题行 ──
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("WarRoom", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(" · BTC 量化", color = muted, fontSize = 13.sp)
            // The weighted spacer takes all leftover width, which pushes the clock and both icon
            // buttons to the right edge.
            Spacer(Modifier.weight(1f))
            // The clock appears only once lastUpdatedMs is non-null, so before the first update
            // the buttons sit alone on the right.
            vm.lastUpdatedMs?.let { Text(fmtClock(it), color = muted, fontSize = 12.sp, fontFamily = mono) }
            // A tap only calls vm.refresh(). The icon is tinted accent while vm.refreshing is true
            // and muted otherwise, so it also shows that work is in progress.
            IconButton(onClick = { vm.refresh() }) {
                Icon(
                    Icons.Filled.Refresh, contentDescription = "刷新",
                    tint = if (vm.refreshing) accent else muted,
                )
            }
            // 外观设置
            IconButton(onClick = onAppearanceClick) { ThemeIcon() }
        }

        // ── 服务器切换：胶囊按钮（选中 = 强调色底 + 描边） ──
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One pill is shown per Server entry, in declaration order. The row scrolls
            // horizontally, so extra entries overflow instead of shrinking.
            Server.entries.forEach { s ->
                val selected = vm.server == s
                val txtColor = if (selected) accent else muted
                // Clip comes first so that the background, the border and the click ripple follow
                // the pill shape. Padding comes last so the whole pill, padding included, is
                // tappable. The border is added through then() only for the selected entry.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) accent.copy(alpha = 0.18f) else chipBg)
                        .then(
                            if (selected) Modifier.border(1.dp, accent, RoundedCornerShape(50))
                            else Modifier
                        )
                        .clickable { vm.switchServer(s) }
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(s.label, color = txtColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = mono)
                    Spacer(Modifier.width(4.dp))
                    Text(s.engineName, color = if (selected) textPrimary else muted, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * The icon is drawn without its own click handling; taps go to the enclosing IconButton, whose
 * onAppearanceClick defaults to a no-op.
 */
@Composable
private fun ThemeIcon() {
    Icon(Icons.Filled.Palette, contentDescription = "外观", tint = muted)
}

/** 设置分组：标题行（可附尾部内容）+ 内容；可折叠时点标题行展开/收起。 */
@Composable
fun SettingsSection(
    title: String,
    trailing: (@Composable () -> Unit)?,
    collapsible: Boolean,
    initiallyExpanded: Boolean,
    content: @Composable () -> Unit,
) {
    // remember has no key, so changes to initiallyExpanded after the first composition are
    // ignored. The flag survives recomposition but resets if the section leaves composition.
    var expanded by remember { mutableStateOf(initiallyExpanded) }
    Column(Modifier.fillMaxWidth()) {
        // The click handler is attached only when collapsible is true. Otherwise the section keeps
        // the initiallyExpanded state, so a non-collapsible section created with false never shows
        // its content.
        Row(
            Modifier.fillMaxWidth().then(if (collapsible) Modifier.clickable { expanded = !expanded } else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the title take the remaining width, so the trailing content sits at
            // the right end.
            Text(title, Modifier.weight(1f), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            trailing?.invoke()
        }
        // The spacer sits inside the branch, so a collapsed section is only the header row, with
        // no gap below.
        if (expanded) {
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

/** 可下拉刷新的列表容器。 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun RefreshableList(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    // The pull state is driven by the caller's refreshing flag. onRefresh fires when the user
    // releases past the threshold, and the indicator keeps showing until the caller sets
    // refreshing back to false.
    val state = rememberPullRefreshState(refreshing, onRefresh)
    Box(Modifier.fillMaxSize().pullRefresh(state)) {
        // The caller's lambda supplies the items. The 12dp gaps and the edge padding are applied
        // here for every screen that uses this list.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 14.dp, top = 6.dp, end = 14.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
        // The indicator is declared after the list in the same Box, so it draws on top of the
        // items, pinned at top center.
        PullRefreshIndicator(
            refreshing, state, Modifier.align(Alignment.TopCenter),
            backgroundColor = cardBg, contentColor = accent,
        )
    }
}

/** 通用卡片容器：8dp 圆角 + 5dp 阴影 + hairline 描边。 */
@Composable
fun SectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first and fillMaxWidth is appended, so every card spans the
    // available width whatever is passed in.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg, contentColor = textPrimary),
        elevation = CardDefaults.cardElevation(defaultElevation = 5.dp),
        border = BorderStroke(1.dp, glassBorder),     // hairline 描边
    ) {
        // Content is placed in a Column with 14dp inner padding, so callers can stack children
        // without adding their own wrapper.
        Column(Modifier.padding(14.dp)) { content() }
    }
}

/** 彩色标签。 */
@Composable
fun TagBadge(text: String, color: Color) {
    // The background is the given color at 16% alpha and the text uses the full color, so one
    // argument produces a tinted badge.
    Box(
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.16f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** 小号标签，默认灰色。 */
@Composable
fun StatChip(text: String, color: Color = muted) {
    // Same tinting as TagBadge but at 14% alpha, with smaller, non-bold mono text.
    Box(
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 7.dp, vertical = 3.dp),
    ) {
        Text(text, color = color, fontSize = 11.sp, fontFamily = mono)
    }
}

/** 键值对小格。 */
@Composable
fun KV(label: String, value: String, valueColor: Color = textPrimary, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, color = muted, fontSize = 11.sp)
        Text(value, color = valueColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = mono)
    }
}

/** 观望 / 做多 / 做空 徽章。 */
@Composable
fun DirBadge(dir: String?) {
    // Only the exact lowercase strings match. null, "LONG" or any other value shows "--" in muted.
    val (txt, color) = when (dir) {
        "long" -> "做多" to up
        "short" -> "做空" to down
        "flat" -> "观望" to muted
        else -> "--" to muted
    }
    TagBadge(txt, color)
}

/**
 * Reuses the SectionCard look with a single muted line of text.
 */
@Composable
fun LoadingCard(text: String = "加载中…") {
    SectionCard { Text(text, color = muted, fontSize = 13.sp) }
}

/** 错误卡片，带重试钮。 */
@Composable
fun ErrorCard(title: String, detail: String?, onRetry: () -> Unit) {
    // Builds its own Card rather than using SectionCard: 16dp corners, no border, default
    // elevation, and a background of down at 12% alpha.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = down.copy(alpha = 0.12f), contentColor = textPrimary),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("服务器不可达", color = down, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // The detail is appended after a full-width colon only when it is non-null: title
            // "timeout" with detail "5s" shows "timeout：5s", and with null it shows just
            // "timeout".
            Text(title + (detail?.let { "：$it" } ?: ""), color = textPrimary, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            OutlinedButton(
                onClick = onRetry,
                border = BorderStroke(1.dp, down),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = down),
            ) { Text("重试") }
        }
    }
}

/** 线色跟随窗口涨跌（右端 vs 左端）。 */
@Composable
fun Sparkline(points: List<Pair<Long, Double>>, modifier: Modifier = Modifier) {
    // Fewer than two points draws nothing. This also keeps the x calculation from dividing by zero
    // through pts.size - 1.
    if (points.size < 2) return
    // > 240 点时下采样，保留最后一点
    val maxPts = 240
    // The step uses integer division. For example, 1000 points gives step 4, which keeps indices
    // 0, 4, … 996 plus the last index 999, for 251 points. With 479 points the step is 1 and
    // nothing is dropped.
    val step = if (points.size > maxPts) points.size / maxPts else 1
    val pts = if (step > 1) points.filterIndexed { i, _ -> i % step == 0 || i == points.size - 1 } else points
    val minV = pts.minOf { it.second }
    val maxV = pts.maxOf { it.second }
    // The line color compares only the last and first kept values, and a tie counts as rising.
    val rising = pts.last().second >= pts.first().second
    val lineColor = if (rising) up else down
    Canvas(modifier) {
        // A flat series has a span of 0, which is replaced by 1.0. Every point then maps to y =
        // height, so the line runs along the bottom edge.
        val span = (maxV - minV).takeIf { it > 0 } ?: 1.0
        val path = Path()
        pts.forEachIndexed { i, p ->
            val x = size.width * i / (pts.size - 1)
            // The y axis is inverted: minV maps to the bottom (height) and maxV maps to the top
            // (0).
            val y = size.height * (1f - ((p.second - minV) / span).toFloat())
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color = lineColor, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
    }
}
