package com.lorvero.lorvero

import com.lorvero.stubs.StubServer
import kotlinx.coroutines.runBlocking

/**
 * The stub backend, started once per test JVM on a free port; `lorvero.api.base` points the app's
 * ApiClient at it. Call [server] from a `@BeforeClass` (before Robolectric creates the app).
 */
object Backend {
    val server: StubServer by lazy {
        StubServer().start().also { System.setProperty("lorvero.api.base", it.baseUrl) }
    }

    /** DataStore's file outlives Robolectric's per-test app: call from `@Before` to start logged out. */
    fun loggedOut() = runBlocking { Graph.auth.logout() }

    /** A new account on the stub, signed in through the app's AuthStore; returns its email. */
    fun signIn(password: String = "secret1"): String = runBlocking {
        val mail = "u${server.nextId()}@example.com"
        server.auth.createUser(mail, password)
        Graph.auth.login(mail, password)
        mail
    }
}
