package dev.velratro.warroom.data

// 入场过滤结果（趋势、资金费、质量）及拦截原因。
data class EntryGate(
    val strategy: String?, val direction: String?, val reason: String?,
    val trendPass: Boolean?, val fundingPass: Boolean?, val qualityPass: Boolean?,
    val fundingRate: Double?, val fundingSideMax: Double?,
    val qualitySamples: Int?, val qualityHitRate: Double?, val qualityEdgePct: Double?,
)
