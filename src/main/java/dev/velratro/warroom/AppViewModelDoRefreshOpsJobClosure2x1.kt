package dev.velratro.warroom

import dev.velratro.warroom.data.Api
import dev.velratro.warroom.data.Ops
import dev.velratro.warroom.data.Server

import kotlinx.coroutines.CoroutineScope

internal class AppViewModelDoRefreshOpsJobClosure2x1(
    private val server: Server,
) : suspend (CoroutineScope) -> Result<Ops> {
    override suspend fun invoke(scope: CoroutineScope): Result<Ops> = runCatching { Api.ops(server) }
}
