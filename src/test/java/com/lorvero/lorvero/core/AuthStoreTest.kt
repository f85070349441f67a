/*
 * Drives the login store in Graph.auth against the stub backend's auth routes. It covers a saved
 * login surviving a rebuilt Graph, a wrong password passing the server's message through
 * ApiException, registering with a mailed code, and refreshing a short-lived access token until
 * revoked refresh tokens force a logout. Each test starts logged out, and the server's token
 * lifetime is put back afterwards because the server is shared.
 */
package com.lorvero.lorvero.core

import androidx.test.core.app.ApplicationProvider
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.LorveroApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthStoreTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    /**
     * Runs before each test, so no login carries over from the previous test.
     */
    @Before fun fresh() = Backend.loggedOut()

    private val server get() = Backend.server
    /**
     * Builds the address from server.nextId(), so every call gives a new address and createUser
     * never meets an existing account.
     */
    private fun email() = "u${server.nextId()}@example.com"

    @Test fun appStartsAndRestoresSavedLogin() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<LorveroApplication>()
        val mail = email()
        server.auth.createUser(mail, "secret1")
        Graph.auth.login(mail, "secret1")
        // A new start builds a new AuthStore, which reads the login back from DataStore.
        Graph.init(app)
        assertEquals(mail, Graph.auth.user.value?.email)
        assertTrue(Graph.auth.isLoggedIn)
        assertNotEquals(null, Graph.auth.validAccessToken())
    }

    @Test fun wrongPasswordShowsServerMessage() = runBlocking {
        val mail = email()
        server.auth.createUser(mail, "secret1")
        // The ApiException's message carries the server's text, which is what the login screen
        // shows.
        try { Graph.auth.login(mail, "nope"); fail() } catch (e: ApiClient.ApiException) {
            assertEquals("邮箱或密码错误", e.message)
        }
        assertFalse(Graph.auth.isLoggedIn)
    }

    @Test fun registerWithMailedCodeThenLogout() = runBlocking {
        val mail = email()
        Graph.auth.sendRegisterCode(mail)
        // The outbox holds (address, body) pairs. The last mail to this address is the register
        // mail, and its first run of six digits is taken as the code.
        val code = Regex("\\d{6}").find(server.outbox.last { it.first == mail }.second)!!.value
        Graph.auth.register("Nick", mail, "secret1", code)
        assertEquals("Nick", Graph.auth.user.value?.nickname)
        Graph.auth.logout()
        assertNull(Graph.auth.user.value)
        Graph.auth.login(mail, "secret1")
        assertTrue(Graph.auth.isLoggedIn)
    }

    @Test fun expiringTokenIsRefreshedAndReloginClears() = runBlocking {
        val mail = email()
        server.auth.createUser(mail, "secret1")
        server.auth.accessTtl = 30 // inside the one-minute margin: counts as expiring
        try {
            Graph.auth.login(mail, "secret1")
            val first = Graph.auth.validAccessToken()
            // At 30 seconds the token already counts as expiring, so each call refreshes it. Two
            // calls in a row therefore give two different tokens.
            val second = Graph.auth.validAccessToken()
            assertNotEquals(first, second)
            assertTrue(Graph.auth.isLoggedIn)
            // Log in elsewhere with the same store's refresh token gone: the server answers RELOGIN.
            server.auth.revokeRefreshTokens(Graph.auth.user.value!!.id)
            // With the refresh token gone, the refresh fails, validAccessToken gives null and the
            // store logs out.
            assertNull(Graph.auth.validAccessToken())
            assertFalse(Graph.auth.isLoggedIn)
        } finally {
            // The server object is shared, so the normal lifetime is restored even when an
            // assertion fails.
            server.auth.accessTtl = 7200
        }
    }
}
