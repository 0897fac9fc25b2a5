package dev.velratro.warroom

import dev.velratro.warroom.data.AdminStatus
import dev.velratro.warroom.data.Api
import dev.velratro.warroom.data.Server

import kotlinx.coroutines.CoroutineScope

internal class AppViewModelDoRefreshAuthJobClosure2x1(
    private val server: Server,
) : suspend (CoroutineScope) -> Result<AdminStatus> {
    override suspend fun invoke(scope: CoroutineScope): Result<AdminStatus> = runCatching { Api.adminStatus(server) }
}
