/*
 * Wraps one OkHttp client for calls against a Server's base URL, keeping one admin session cookie
 * per Server in a map shared across calls and guarded by a lock. execute performs the blocking
 * request, sends any stored cookie, updates it from the response, then throws HttpException on a
 * non-2xx status. The suspend helpers move execute onto the IO dispatcher and turn JSON replies
 * into model types. Login gets its cookie through Set-Cookie, and logout drops the local copy only
 * after the server call succeeds.
 */
package dev.velratro.warroom.data

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** Thin network layer. Requests run on IO and throw on failure. */
object Api {
    private val client =
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    /**
     * Holds only the "warroom_admin=value" pair for each Server, without attributes such as Path
     * or Max-Age.
     */
    private val sessionCookies = mutableMapOf<Server, String>()
    private val cookieLock = Any()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    fun execute(
        s: Server,
        path: String,
        method: String = "GET",
        body: String? = null,
    ): String {
        val builder = Request.Builder()
            .url(s.base + path)
            .header("Accept", "application/json")
            .header("User-Agent", "warroom-android/1.1")
        // Callers on the IO dispatcher can run execute concurrently, so every read and write of
        // the map takes this lock.
        synchronized(cookieLock) {
            sessionCookies[s]?.let { builder.header("Cookie", it) }
        }
        if (method == "POST") {
            builder.header("X-Warroom-Request", "1")
            // A POST without a body still sends an empty body, with no content type; the JSON type
            // is set only when a body is given.
            builder.post(body.orEmpty().toRequestBody(if (body == null) null else jsonMediaType))
        }
        val req = builder.build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // Track the admin session cookie; an empty value or Max-Age=0 means the server cleared it.
            resp.headers("Set-Cookie")
                .firstOrNull { it.startsWith("warroom_admin=") }
                ?.let { cookie ->
                    val pair = cookie.substringBefore(';')
                    synchronized(cookieLock) {
                        // "warroom_admin=; Path=/" yields the pair "warroom_admin=" and removes
                        // the entry, while "warroom_admin=abc; Path=/" stores "warroom_admin=abc".
                        if (pair == "warroom_admin=" || cookie.contains("Max-Age=0")) {
                            sessionCookies.remove(s)
                        } else {
                            sessionCookies[s] = pair
                        }
                    }
                }
            // Cookie handling runs before this check, so a failed response still updates or clears
            // the session.
            if (!resp.isSuccessful) {
                throw HttpException(resp.code, "HTTP ${resp.code}")
            }
            return text
        }
    }

    private suspend fun json(
        s: Server,
        path: String,
        method: String = "GET",
        body: String? = null,
    ) = withContext(Dispatchers.IO) { JSONObject(execute(s, path, method, body)) }

    private suspend fun touch(s: Server, path: String) {
        withContext(Dispatchers.IO) {
            execute(s, path, "POST")
        }
    }

    suspend fun ops(s: Server): Ops = parseOps(json(s, "/data/ops.json"))

    suspend fun paperState(s: Server): PaperState = parsePaper(json(s, "/api/paper/state"))

    suspend fun signal(s: Server, symbol: String): Signal =
        parseSignal(json(s, "/api/btc/signal?symbol=$symbol"))

    suspend fun signalStats(s: Server, symbol: String): SignalStats =
        parseSignalStats(json(s, "/api/signal/stats?symbol=$symbol"))

    /**
     * A blank or missing user becomes null, and an expires_at that is missing or not above zero
     * becomes null.
     */
    private fun parseAdminStatus(value: JSONObject) = AdminStatus(
        configured = value.optBoolean("configured", false),
        authenticated = value.optBoolean("authenticated", false),
        user = value.optString("user").takeIf { it.isNotBlank() },
        expiresAt = value.optLong("expires_at").takeIf { it > 0L },
    )

    suspend fun adminStatus(s: Server): AdminStatus =
        parseAdminStatus(json(s, "/api/auth/status"))

    suspend fun loginAdmin(s: Server, username: String, password: String): AdminStatus {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .toString()
        return parseAdminStatus(json(s, "/api/auth/login", "POST", body))
    }

    suspend fun logoutAdmin(s: Server) {
        touch(s, "/api/auth/logout")
        // Reached only when touch did not throw, so a failed logout keeps the cookie.
        synchronized(cookieLock) { sessionCookies.remove(s) }
    }

    suspend fun closePosition(s: Server, id: Long) {
        touch(s, "/api/paper/close?id=$id")
    }

    suspend fun setAuto(s: Server, enabled: Boolean) {
        // The flag is sent as 1 or 0.
        touch(s, "/api/paper/auto?enabled=${if (enabled) 1 else 0}")
    }
}
