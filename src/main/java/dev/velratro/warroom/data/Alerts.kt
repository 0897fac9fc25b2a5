/*
 * Turns an ops snapshot and its fetch error into a sorted list of severity-tagged alerts.
 * evaluateOpsAlerts adds an offline alert for a non-blank error, then calls inspectNode for the
 * local and peer nodes. inspectNode appends alerts through addAlert for a missing node, a halted
 * or missing engine, and drawdown, watchdog, disk, snapshot and news thresholds. A single HEALTHY
 * alert is added only when nothing else fired, and the list is then sorted.
 */
package dev.velratro.warroom.data

/** Evaluate operational risk from the latest aggregate snapshot. */
fun evaluateOpsAlerts(
    ops: Ops?,
    opsError: String?,
    nowMs: Long = System.currentTimeMillis(),
): List<OpsAlert> {
    val alerts = mutableListOf<OpsAlert>()

    if (!opsError.isNullOrBlank()) {
        alerts.add(
            OpsAlert(
                severity = OpsAlertSeverity.CRITICAL,
                code = "ops-offline",
                scope = "数据源",
                title = "运维接口不可达",
                detail = opsError,
            ),
        )
    }
    // A null snapshot returns before the node checks and the healthy fallback, so the result is
    // either the offline alert alone or an empty list.
    if (ops == null) return alerts

    inspectNode(alerts, nowMs, "本机", ops.local)
    inspectNode(alerts, nowMs, "对端", ops.peer)

    // Healthy is added only on an empty list, so it never appears alongside a warning or critical
    // alert.
    if (alerts.isEmpty()) {
        alerts.add(
            OpsAlert(
                severity = OpsAlertSeverity.HEALTHY,
                code = "all-healthy",
                scope = "双引擎",
                title = "运行状态正常",
                detail = "数据、磁盘、回撤与看门狗均在阈值内",
            ),
        )
    }
    // Ascending severity rank, with ties broken by scope and then code, gives a stable order for
    // alerts of equal severity.
    return alerts.sortedWith(compareBy<OpsAlert> { it.severity.rank }.thenBy { it.scope }.thenBy { it.code })
}

private fun MutableList<OpsAlert>.addAlert(
    severity: OpsAlertSeverity,
    code: String,
    scope: String,
    title: String,
    detail: String,
) {
    add(OpsAlert(severity, code, scope, title, detail))
}

private fun inspectNode(
    alerts: MutableList<OpsAlert>,
    nowMs: Long,
    scope: String,
    node: NodeInfo?,
) {
    if (node == null) {
        alerts.addAlert(OpsAlertSeverity.CRITICAL, "node-missing", scope, "节点数据缺失", "聚合快照未返回该节点")
        return
    }

    val engine = node.engine
    // A halted engine takes priority here; a non-null engine that is not halted adds nothing in
    // this step.
    when {
        engine?.halted == true -> {
            alerts.addAlert(OpsAlertSeverity.CRITICAL, "engine-halted", scope, "策略已熔断", "自动策略处于 HALTED 状态")
        }
        engine == null -> {
            alerts.addAlert(OpsAlertSeverity.WARNING, "engine-missing", scope, "引擎摘要缺失", "暂时无法评估账户风险")
        }
    }

    engine?.drawdownPct?.let { drawdown ->
        when {
            // The first matching branch wins: 25.0 gives only the critical alert, 15.0 only the
            // warning, and anything under 12.0 gives nothing.
            drawdown >= 20.0 -> {
                alerts.addAlert(
                    OpsAlertSeverity.CRITICAL,
                    "drawdown-critical",
                    scope,
                    "回撤超过 20%",
                    "当前回撤 %.2f%%".format(drawdown),
                )
            }
            drawdown >= 12.0 -> {
                alerts.addAlert(
                    OpsAlertSeverity.WARNING,
                    "drawdown-warning",
                    scope,
                    "回撤超过 12%",
                    "当前回撤 %.2f%%".format(drawdown),
                )
            }
        }
    }

    node.watchdog?.let { watchdog ->
        if (watchdog.apiOk == false) {
            alerts.addAlert(
                OpsAlertSeverity.CRITICAL,
                "watchdog-api",
                scope,
                "看门狗探测失败",
                "API 健康检查未通过",
            )
        }
        watchdog.tMs?.let { heartbeatMs ->
            val ageS = ((nowMs - heartbeatMs) / 1000).coerceAtLeast(0)
            when {
                ageS >= 600 -> {
                    alerts.addAlert(OpsAlertSeverity.CRITICAL, "watchdog-stale-critical", scope, "看门狗心跳中断", "已 ${ageS}s 未更新")
                }
                ageS >= 180 -> {
                    alerts.addAlert(OpsAlertSeverity.WARNING, "watchdog-stale", scope, "看门狗心跳陈旧", "已 ${ageS}s 未更新")
                }
            }
        }
    }

    node.diskPct?.let { disk ->
        when {
            disk >= 90.0 -> {
                alerts.addAlert(OpsAlertSeverity.CRITICAL, "disk-critical", scope, "磁盘空间紧张", "已使用 %.1f%%".format(disk))
            }
            disk >= 80.0 -> {
                alerts.addAlert(OpsAlertSeverity.WARNING, "disk-warning", scope, "磁盘占用偏高", "已使用 %.1f%%".format(disk))
            }
        }
    }

    node.fresh?.snapshotAgeS?.let { ageS ->
        when {
            // Snapshot age uses 120s and 300s thresholds; 150s is a warning.
            ageS >= 300 -> {
                alerts.addAlert(OpsAlertSeverity.CRITICAL, "snapshot-critical", scope, "行情快照中断", "最新快照已 ${ageS}s")
            }
            ageS >= 120 -> {
                alerts.addAlert(OpsAlertSeverity.WARNING, "snapshot-stale", scope, "行情快照陈旧", "最新快照已 ${ageS}s")
            }
        }
    }

    node.fresh?.newsAgeS?.let { ageS ->
        when {
            // News age uses looser 900s and 3,600s thresholds.
            ageS >= 3_600 -> {
                alerts.addAlert(OpsAlertSeverity.CRITICAL, "news-critical", scope, "消息流中断", "最新消息已 ${ageS}s")
            }
            ageS >= 900 -> {
                alerts.addAlert(OpsAlertSeverity.WARNING, "news-stale", scope, "消息流陈旧", "最新消息已 ${ageS}s")
            }
        }
    }
}
