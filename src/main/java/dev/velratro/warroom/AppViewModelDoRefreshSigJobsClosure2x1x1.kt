package dev.velratro.warroom

import dev.velratro.warroom.data.Api
import dev.velratro.warroom.data.Server

import kotlinx.coroutines.CoroutineScope

internal class AppViewModelDoRefreshSigJobsClosure2x1x1(
    private val sym: String,
    private val model: AppViewModel,
    private val server: Server,
) : suspend (CoroutineScope) -> Pair<String, SignalRow> {
    override suspend fun invoke(scope: CoroutineScope): Pair<String, SignalRow> {
        val signal = runCatching { Api.signal(server, sym) }
        val stats = runCatching { Api.signalStats(server, sym) }
        // Only a failed signal fetch is reported; missing stats are tolerated silently.
        return sym to SignalRow(
            signal = signal.getOrNull(),
            stats = stats.getOrNull(),
            error = signal.exceptionOrNull()?.let(model::errMsg),
        )
    }
}
