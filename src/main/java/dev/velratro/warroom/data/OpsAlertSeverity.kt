/*
 * Alert severity levels whose rank runs from 0 for CRITICAL to 2 for HEALTHY, each with a display
 * label.
 */
package dev.velratro.warroom.data

enum class OpsAlertSeverity(val rank: Int, val label: String) {
    CRITICAL(0, "严重"),
    WARNING(1, "警告"),
    HEALTHY(2, "正常"),
}
