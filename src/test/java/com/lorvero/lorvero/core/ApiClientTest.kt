package com.lorvero.lorvero.core

import java.net.ServerSocket
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Run in Robolectric's sandbox like the other classes: a failed connect makes OkHttp add a suppressed
 * exception, and Kotlin then probes android.os.Build. Outside the sandbox that class fails to
 * initialize and stays failed for the whole test JVM, so a Robolectric class run after it could not start.
 */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val mock = MockWebServer()
    private lateinit var dead: String
    private val savedZone = TimeZone.getDefault()
    private val savedBase = System.getProperty("lorvero.api.base")

    @Before fun setUp() {
        mock.start()
        // A port that was free a moment ago: connecting to it is refused.
        dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")) // starts on origin
    }

    @After fun tearDown() {
        mock.shutdown()
        TimeZone.setDefault(savedZone)
        if (savedBase == null) System.clearProperty("lorvero.api.base") else System.setProperty("lorvero.api.base", savedBase)
    }

    private fun client(origin: String, edge: String): ApiClient {
        System.setProperty("lorvero.api.base", "$origin,$edge")
        return ApiClient()
    }

    @Test fun connectFailureSwitchesBaseOnceAndRetries() = runBlocking {
        val edge = mock.url("").toString().trimEnd('/')
        val api = client(dead, edge)
        assertEquals(dead, api.baseUrl)
        mock.enqueue(MockResponse().setBody("{\"success\":true}"))
        // A write that never reached a server is retried on the other base.
        assertEquals("{\"success\":true}", api.postJson("/api/x", "{}"))
        assertEquals(edge, api.baseUrl)
        // A later failure does not switch back to the dead origin.
        mock.shutdown()
        try { api.get("/api/y"); fail() } catch (e: java.net.ConnectException) { }
        assertEquals(edge, api.baseUrl)
    }

    @Test fun writeIsNotRetriedAfterTheServerGotIt() = runBlocking {
        val base = mock.url("").toString().trimEnd('/')
        val api = client(base, dead)
        mock.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
        try { api.postJson("/api/pay", "{}"); fail() } catch (e: java.io.IOException) { }
        assertEquals(1, mock.requestCount)
        assertEquals(dead, api.baseUrl) // later requests go to the other base
    }

    @Test fun emptyBodyIsAnErrorButAnErrorStatusWithBodyIsReturned() = runBlocking {
        val base = mock.url("").toString().trimEnd('/')
        val api = client(base, base)
        mock.enqueue(MockResponse().setResponseCode(200))
        try { api.get("/api/e"); fail() } catch (e: ApiClient.ApiException) { assertEquals(200, e.code) }
        mock.enqueue(MockResponse().setResponseCode(500).setBody("{\"success\":false}"))
        assertTrue(api.get("/api/e").contains("false"))
    }
}
