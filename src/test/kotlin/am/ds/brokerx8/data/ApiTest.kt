/*
 * Exercises the app's API client against the BrokerServer set up by StubbedTest. It covers the
 * address probe with its certificate pin, and the login flow with its refusals and throttling.
 */
package am.ds.brokerx8.data

import am.ds.brokerx8.data.net.ApiException
import am.ds.brokerx8.data.net.NoConnectionException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest : StubbedTest() {

    @Test fun probeTrustsOnlyThePinnedServer() = runBlocking<Unit> {
        val config = app.prefs.server!!
        // test returns the index of the first URL that answers under the pin, together with that
        // server's health report.
        val (index, health) = app.api.test(config)
        assertEquals(0, index)
        assertTrue(health.database)

        // An address that does not answer is skipped for the next one.
        assertEquals(1, app.api.test(config.copy(urls = listOf("https://localhost:1", server.url))).first)

        // The probe passes the server's database flag through instead of failing on it.
        server.database = false
        assertFalse(app.api.test(config).second.database)

        val otherPin = config.copy(pin = "sha256/" + "A".repeat(43) + "=")
        assertThrows(NoConnectionException::class.java) { runBlocking { app.api.test(otherPin) } }
    }

    @Test fun loginRefusesWrongPasswordThenThrottles() = runBlocking<Unit> {
        // Runs the call, requires an ApiException and returns its status.
        fun status(block: suspend () -> Unit) =
            assertThrows(ApiException::class.java) { runBlocking { block() } }.status

        assertEquals(401, status { app.api.me() })
        repeat(3) { assertEquals(401, status { login(password = "wrong") }) }
        // After three wrong passwords, even the default correct password is refused with 429.
        assertEquals(429, status { login() })

        // A different user still signs in, and the user's flags and settings come back in the
        // session.
        val session = login("ben", "ben123")
        assertEquals("ben", app.api.me().login)
        assertTrue(session.user.stopOnOverdue)
        assertFalse(session.user.settings.showStock)
    }
}
