package dev.velratro.warroom

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** Answers every request with [code], [body] and [setCookie]; remembers the Cookie header it was sent. */
class FakeServer : AutoCloseable {
    @Volatile var code = 200
    @Volatile var body = "{}"
    @Volatile var setCookie: String? = null
    @Volatile var lastCookie: String? = null
    /**
     * Port 0 lets the system pick a free port, read back through base, so tests never clash over a
     * fixed port.
     */
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        http.createContext("/") { ex ->
            ex.use {
                // This is null when the request carried no Cookie header, which is how ApiTest
                // sees a dropped session.
                lastCookie = it.requestHeaders.getFirst("Cookie")
                setCookie?.let { cookie -> it.responseHeaders.add("Set-Cookie", cookie) }
                val bytes = body.toByteArray()
                it.sendResponseHeaders(code, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        http.start()
    }

    val base: String get() = "http://127.0.0.1:${http.address.port}"

    override fun close() = http.stop(0)
}
