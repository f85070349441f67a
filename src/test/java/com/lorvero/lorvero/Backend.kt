package com.lorvero.lorvero

import com.lorvero.stubs.StubServer

/**
 * The stub backend, started once per test JVM on a free port; `lorvero.api.base` points the app's
 * ApiClient at it. Call [server] from a `@BeforeClass` (before Robolectric creates the app).
 */
object Backend {
    val server: StubServer by lazy {
        StubServer().start().also { System.setProperty("lorvero.api.base", it.baseUrl) }
    }
}
