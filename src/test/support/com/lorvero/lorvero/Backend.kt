package com.lorvero.lorvero

import com.lorvero.stubs.StubServer
import kotlinx.coroutines.runBlocking

/**
 * The stub backend, started once per Robolectric sandbox on a free port. Reading [server] points
 * `lorvero.api.base` (JVM-wide) at this sandbox's server, so call it from a `@BeforeClass`, before
 * Robolectric creates the app for each test.
 */
object Backend {
    private val instance: StubServer by lazy { StubServer().start() }
    val server: StubServer get() = instance.also { System.setProperty("lorvero.api.base", it.baseUrl) }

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
