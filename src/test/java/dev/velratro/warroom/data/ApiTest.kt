package dev.velratro.warroom.data

import dev.velratro.warroom.FakeServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ApiTest {
    @Test
    fun sessionCookieIsKeptSentAndDroppedOnMaxAgeZero() = FakeServer().use { server ->
        System.setProperty("warroom.base.YC", server.base)
        server.setCookie = "warroom_admin=tok123; Path=/; HttpOnly"
        // The login response sets the cookie. The next request must send back only name=value,
        // without Path or HttpOnly.
        Api.execute(Server.YC, "/api/auth/login", "POST", "{}")
        server.setCookie = null
        Api.execute(Server.YC, "/api/auth/status")
        assertEquals("warroom_admin=tok123", server.lastCookie)

        // Max-Age=0 deletes the kept cookie, so the following request carries no Cookie header at
        // all.
        server.setCookie = "warroom_admin=; Path=/; Max-Age=0"
        Api.execute(Server.YC, "/data/ops.json")
        server.setCookie = null
        Api.execute(Server.YC, "/api/auth/status")
        assertNull(server.lastCookie)
    }
}
