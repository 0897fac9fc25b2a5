package dev.velratro.warroom.data

data class Ops(
    val tMs: Long?,
    val local: NodeInfo?,
    val peer: NodeInfo?,
)
