/*
 * Immutable alert record pairing a severity with code, scope, title and detail text.
 */
package dev.velratro.warroom.data

data class OpsAlert(
    val severity: OpsAlertSeverity,
    val code: String,
    val scope: String,
    val title: String,
    val detail: String,
)
