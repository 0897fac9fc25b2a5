/*
 * Holds admin configured and authenticated flags, optional user and expiry.
 */
package dev.velratro.warroom.data

data class AdminStatus(
    val configured: Boolean,
    val authenticated: Boolean,
    val user: String?,
    val expiresAt: Long?,
)
