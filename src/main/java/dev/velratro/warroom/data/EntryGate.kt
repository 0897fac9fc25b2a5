package dev.velratro.warroom.data

// Esito dei filtri d'ingresso (trend, funding, qualità) con il motivo.
data class EntryGate(
    val strategy: String?, val direction: String?, val reason: String?,
    val trendPass: Boolean?, val fundingPass: Boolean?, val qualityPass: Boolean?,
    val fundingRate: Double?, val fundingSideMax: Double?,
    val qualitySamples: Int?, val qualityHitRate: Double?, val qualityEdgePct: Double?,
)
