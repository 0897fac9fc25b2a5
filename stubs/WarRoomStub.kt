/*
 * Stand-in for the three WarRoom servers (总控 gateway, yc2 and yc engines), which can't be had here.
 * A plain HTTP server on 127.0.0.1 that serves, under /<SERVER NAME> (MASTER, YC2, YC), exactly the calls
 * that data/Api.kt makes, from a state file loaded at start and kept in memory. No trading logic.
 */
package dev.velratro.warroom.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import org.json.JSONObject

class WarRoomStub(stateFile: File, port: Int = 0) : AutoCloseable {
    /** The whole state: `admin` {user, password} and `servers` {NAME: {ops, paper, signals, stats}}. */
    val state = JSONObject(stateFile.readText())
    private val sessions = mutableMapOf<String, Long>()   // token → expires_at (epoch seconds)
    private val lastWriteMs = mutableMapOf<String, Long>()
    private val random = SecureRandom()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        http.createContext("/") { ex -> ex.use { synchronized(this) { handle(it) } } }
        http.start()
    }

    val port: Int get() = http.address.port

    fun base(server: String) = "http://127.0.0.1:$port/$server"

    fun server(name: String): JSONObject = state.getJSONObject("servers").getJSONObject(name)

    override fun close() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val name = ex.requestURI.path.removePrefix("/").substringBefore('/')
        val path = ex.requestURI.path.removePrefix("/$name")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val s = state.optJSONObject("servers")?.optJSONObject(name) ?: return send(ex, 404, error("no server $name"))
        when ("${ex.requestMethod} $path") {
            "GET /data/ops.json" -> sendObject(ex, s.optJSONObject("ops"))
            "GET /api/paper/state" -> sendObject(ex, s.optJSONObject("paper"))
            "GET /api/btc/signal" -> sendObject(ex, s.optJSONObject("signals")?.optJSONObject(query["symbol"] ?: ""))
            "GET /api/signal/stats" -> sendObject(ex, s.optJSONObject("stats")?.optJSONObject(query["symbol"] ?: ""))
            "GET /api/auth/status" -> send(ex, 200, status(session(ex)))
            "POST /api/auth/login" -> login(ex)
            "POST /api/auth/logout" -> {
                session(ex)?.let { sessions.remove(it) }
                ex.responseHeaders.add("Set-Cookie", "warroom_admin=; Path=/; Max-Age=0")
                send(ex, 200, JSONObject().put("ok", true))
            }
            "POST /api/paper/close", "POST /api/paper/auto" -> write(ex, name, s.getJSONObject("paper"), path, query)
            else -> send(ex, 404, error("no route $path"))
        }
    }

    private fun admin(): JSONObject? = state.optJSONObject("admin")

    /** The live session named by the request's warroom_admin cookie, if any. */
    private fun session(ex: HttpExchange): String? {
        val token = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("warroom_admin=") }?.substringAfter('=') ?: return null
        val expiresAt = sessions[token] ?: return null
        return token.takeIf { expiresAt > System.currentTimeMillis() / 1000 }
    }

    private fun status(token: String?) = JSONObject()
        .put("configured", admin() != null)
        .put("authenticated", token != null)
        .put("user", if (token != null) admin()!!.optString("user") else JSONObject.NULL)
        .put("expires_at", token?.let { sessions[it] } ?: JSONObject.NULL)

    private fun login(ex: HttpExchange) {
        val body = runCatching { JSONObject(ex.requestBody.readBytes().decodeToString()) }.getOrNull()
        val admin = admin()
        if (admin == null || body == null || body.optString("username") != admin.optString("user") ||
            body.optString("password") != admin.optString("password")
        ) return send(ex, 401, error("bad credentials"))
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sessions[token] = System.currentTimeMillis() / 1000 + 12 * 3600
        ex.responseHeaders.add("Set-Cookie", "warroom_admin=$token; Path=/; HttpOnly")
        send(ex, 200, status(token))
    }

    private fun write(ex: HttpExchange, name: String, paper: JSONObject, path: String, query: Map<String, String>) {
        if (ex.requestHeaders.getFirst("X-Warroom-Request") != "1") return send(ex, 403, error("missing request header"))
        if (session(ex) == null) return send(ex, 401, error("admin session required"))
        val now = System.currentTimeMillis()
        if (now - (lastWriteMs[name] ?: 0L) < 2000) return send(ex, 429, error("too fast"))
        lastWriteMs[name] = now
        if (path == "/api/paper/auto") {
            paper.getJSONObject("engine").put("auto", query["enabled"] == "1")
            return send(ex, 200, JSONObject().put("ok", true))
        }
        val positions = paper.getJSONArray("positions")
        val index = (0 until positions.length()).firstOrNull {
            positions.getJSONObject(it).optLong("id", -1) == query["id"]?.toLongOrNull()
        } ?: return send(ex, 404, error("no position ${query["id"]}"))
        val position = positions.remove(index) as JSONObject
        val account = paper.getJSONObject("account")
        account.put("realized", account.optDouble("realized", 0.0) + position.optDouble("upnl", 0.0))
        send(ex, 200, JSONObject().put("ok", true))
    }

    private fun error(message: String) = JSONObject().put("ok", false).put("error", message)

    private fun sendObject(ex: HttpExchange, o: JSONObject?) =
        if (o == null) send(ex, 404, error("not found")) else send(ex, 200, o)

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
