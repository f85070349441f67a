/* Stub backend (see StubServer.kt): the moments feed ("侨友圈"), likes, comments, publishing, geocoding, user profiles and follow lists. */
package com.lorvero.stubs

class CircleRoutes(private val s: StubServer) {
    fun register() {
    }
}
