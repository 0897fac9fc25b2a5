package dev.velratro.warroom

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.velratro.warroom.data.Api
import dev.velratro.warroom.data.HttpException
import dev.velratro.warroom.data.Ops
import dev.velratro.warroom.data.PaperState
import dev.velratro.warroom.data.Server
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 中枢状态：定时刷新服务端数据，并提供管理员写操作（平仓/开关自动）。
 */
class AppViewModel : ViewModel() {
    /** 监控币对清单。 */
    val symbols: List<String> = listOf("BTCUSDT", "ETHUSDT", "SOLUSDT", "BONKUSDT")

    var server by mutableStateOf(Server.MASTER)
        private set
    var ops by mutableStateOf<Ops?>(null)
        private set
    var opsError by mutableStateOf<String?>(null)
        private set
    var paper by mutableStateOf<PaperState?>(null)
        private set
    var paperError by mutableStateOf<String?>(null)
        private set
    /** 最近一次刷新得到的信号快照（symbol → SignalRow）。 */
    var signals by mutableStateOf<Map<String, SignalRow>>(emptyMap())
        private set
    var signalsError by mutableStateOf<String?>(null)
        private set
    var refreshing by mutableStateOf(false)
        private set
    var lastUpdatedMs by mutableStateOf<Long?>(null)
        private set
    /** 中继在 ops.json 无节点时的说明。 */
    val relayMessage: String? get() = ops?.message

    /** 服务端管理员是否已配置；null=未知（状态读取失败或尚未读取）。 */
    var adminConfigured by mutableStateOf<Boolean?>(null)
        private set
    var adminAuthenticated by mutableStateOf(false)
        private set
    var adminUser by mutableStateOf<String?>(null)
        private set

    /** true=管理员登录/退出请求进行中。 */
    var adminBusy by mutableStateOf(false)
        private set
    /** 自动交易开关的乐观本地值；null=沿用服务端状态。 */
    var autoPending by mutableStateOf<Boolean?>(null)
        private set

    /** 一次性提示事件。 */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events

    /** 上次写操作时间，用于客户端节流（服务器限 2 秒/次）。 */
    private var lastActionAt = 0L

    init {
        viewModelScope.launch {
            while (isActive) {
                doRefresh()
                // The 30 s wait starts after each refresh finishes, so slow requests stretch the
                // cycle.
                delay(30_000)
            }
        }
    }

    /** 运维接口错误及其来源服务器；无错误时为 null。 */
    fun opsErrorDetail(): String? = opsError?.let { "${server.label} 指挥舱不可达：$it" }

    fun refresh() {
        viewModelScope.launch { doRefresh() }
    }

    fun switchServer(target: Server) {
        if (target == server) return
        server = target
        // Old data is cleared so values from the previous server never appear under the new
        // server's label.
        ops = null; paper = null; signals = emptyMap()
        opsError = null; paperError = null; signalsError = null
        adminConfigured = null; adminAuthenticated = false; adminUser = null
        refresh()
    }

    private suspend fun doRefresh(): Unit = coroutineScope {
        // The timer loop and manual refresh share this guard, so a refresh requested while one is
        // running is dropped rather than queued.
        if (refreshing) return@coroutineScope
        refreshing = true
        // The server is captured once so every parallel request and the staleness check below
        // refer to the same target.
        val s = server
        try {
            // 各路请求并行，结果以 Result 返回。
            val opsJob = async { runCatching { Api.ops(s) } }
            val paperJob = async { runCatching { Api.paperState(s) } }
            val authJob = async { runCatching { Api.adminStatus(s) } }
            val sigJobs = symbols.map { sym ->
                async {
                    val signal = runCatching { Api.signal(s, sym) }
                    val stats = runCatching { Api.signalStats(s, sym) }
                    // Only a failed signal fetch is reported; missing stats are tolerated silently.
                    sym to SignalRow(
                        signal = signal.getOrNull(),
                        stats = stats.getOrNull(),
                        error = signal.exceptionOrNull()?.let(::errMsg),
                    )
                }
            }

            val opsR = opsJob.await()
            val paperR = paperJob.await()
            val authR = authJob.await()
            val sigR = sigJobs.awaitAll().toMap()

            // The refreshing flag must be cleared before the recursive call, or the guard at the
            // top would return at once and the new server would never be fetched.
            if (server != s) { refreshing = false; return@coroutineScope doRefresh() } // 期间用户已切服，丢弃过期响应并改刷新新服务器
            opsR.onSuccess { ops = it; opsError = null }
            opsR.onFailure { opsError = errMsg(it) }
            paperR.onSuccess { paper = it; paperError = null }
            paperR.onFailure { paperError = errMsg(it) }
            authR.onSuccess {
                adminConfigured = it.configured
                adminAuthenticated = it.authenticated
                adminUser = it.user
            }
            authR.onFailure {
                // An unreadable admin status is treated as logged out, which keeps the write
                // actions gated.
                adminConfigured = null; adminAuthenticated = false; adminUser = null
            }
            signals = sigR
            // signalsError is set only when every symbol failed; partial failures stay in each
            // row's own error field.
            val allFailed = sigR.values.all { row -> row.signal == null }
            signalsError = if (allFailed) sigR.values.firstNotNullOfOrNull { it.error } else null
            lastUpdatedMs = System.currentTimeMillis()
        } finally {
            refreshing = false
        }
    }

    /** 登录管理员；结果通过 [events] 提示。 */
    fun loginAdmin(username: String, password: String) {
        if (adminBusy) return
        // Only the username is trimmed; the password is checked and sent as typed.
        if (username.isBlank() || password.length < 12) {
            viewModelScope.launch { _events.emit("请输入管理员账号和至少 12 位密码") }
            return
        }
        // The busy flag is set before launching, so a second tap in the same frame is rejected.
        adminBusy = true
        viewModelScope.launch {
            try {
                val status = Api.loginAdmin(server, username.trim(), password)
                adminConfigured = status.configured
                adminAuthenticated = status.authenticated
                adminUser = status.user
                _events.emit(if (status.authenticated) "管理员登录成功" else "管理员登录失败")
            } catch (e: Exception) {
                adminAuthenticated = false; adminUser = null
                _events.emit(
                    if (e is HttpException && e.code == 401) "管理员账号或密码错误"
                    else failMsg("管理员登录", e),
                )
            } finally {
                adminBusy = false
            }
        }
    }

    /** 退出管理员；无论请求成败都清除本地登录状态。 */
    fun logoutAdmin() {
        if (adminBusy) return
        adminBusy = true
        viewModelScope.launch {
            try {
                Api.logoutAdmin(server)
                _events.emit("管理员已退出")
            } catch (e: Exception) {
                _events.emit(failMsg("管理员退出", e))
            } finally {
                // Local login state is dropped even if the server call failed, so the UI never
                // keeps claiming a session after logout.
                adminAuthenticated = false; adminUser = null
                adminBusy = false
            }
        }
    }

    fun closePosition(id: Long) {
        val label = "平仓 #$id"
        if (!adminAuthenticated) {
            viewModelScope.launch { _events.emit("请先登录管理员账号") }
            return
        }
        if (!rateOk()) return
        viewModelScope.launch {
            try {
                Api.closePosition(server, id)
                _events.emit("$label 成功")
                refreshPaper()
            } catch (e: Exception) {
                _events.emit(failMsg(label, e))
            }
        }
    }

    fun setAuto(enabled: Boolean) {
        val label = if (enabled) "开启自动交易" else "关闭自动交易"
        if (!adminAuthenticated) {
            viewModelScope.launch { _events.emit("请先登录管理员账号") }
            return
        }
        if (!rateOk()) return
        // The optimistic value shows until the request ends. refreshPaper runs before the finally
        // block, so the server's value is usually in place when this is cleared.
        autoPending = enabled
        viewModelScope.launch {
            try {
                Api.setAuto(server, enabled)
                _events.emit("$label 成功")
                refreshPaper()
            } catch (e: Exception) {
                _events.emit(failMsg(label, e))
            } finally {
                autoPending = null
            }
        }
    }

    /** 客户端节流：距上次写操作 < 2100ms 则拒绝（服务器限 2 秒/次）。 */
    private fun rateOk(): Boolean {
        val now = System.currentTimeMillis()
        // A 2100 ms gap gives 100 ms of margin over the server's 2 s limit. With an accepted
        // action at 10_000, a call at 12_050 is rejected and one at 12_100 passes.
        if (now - lastActionAt < 2100) {
            viewModelScope.launch { _events.emit("操作过快：服务器限速 2 秒/次") }
            return false
        }
        // The timestamp moves only on accepted calls, and it moves before the request finishes. A
        // rejected tap does not extend the window, but a request that later fails still counts.
        lastActionAt = now
        return true
    }

    private suspend fun refreshPaper() {
        // A failure here is ignored; the next periodic refresh reports it.
        runCatching { Api.paperState(server) }
            .onSuccess { paper = it; paperError = null }
    }

    private fun failMsg(label: String, e: Exception): String = when {
        e is HttpException && e.code == 401 -> "$label 失败：管理员会话已失效，请重新登录"
        e is HttpException && e.code == 403 -> "$label 失败：请求校验未通过"
        e is HttpException && e.code == 429 -> "$label 被限速（too fast，2 秒/次），请稍后再试"
        e is HttpException -> "$label 失败：HTTP ${e.code}"
        else -> "$label 失败：${errMsg(e)}"
    }

    internal fun errMsg(e: Throwable): String = when (e) {
        is HttpException -> "HTTP ${e.code}"
        is UnknownHostException -> "域名解析失败"
        is SocketTimeoutException -> "连接超时"
        else -> e.message ?: e.javaClass.simpleName
    }
}
