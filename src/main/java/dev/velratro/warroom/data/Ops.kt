/*
 * Holds the top-level ops snapshot: its time plus optional local and peer nodes.
 */
package dev.velratro.warroom.data

data class Ops(
    val nowMs: Long?,
    val local: NodeInfo?,
    val peer: NodeInfo?,
    /** 中继在无节点时的说明。 */
    val message: String?,
)
