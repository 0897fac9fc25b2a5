package dev.velratro.warroom

import dev.velratro.warroom.data.Api
import dev.velratro.warroom.data.PaperState
import dev.velratro.warroom.data.Server

import kotlinx.coroutines.CoroutineScope

internal class AppViewModelDoRefreshPaperJobClosure2x1(
    private val server: Server,
) : suspend (CoroutineScope) -> Result<PaperState> {
    override suspend fun invoke(scope: CoroutineScope): Result<PaperState> = runCatching { Api.paperState(server) }
}
