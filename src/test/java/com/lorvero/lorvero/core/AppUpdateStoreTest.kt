/*
 * Checks the app update gate against the stub backend: a version above the installed one at level
 * "soft" gives a Soft gate whose URL ends in lorvero.apk and which can be dismissed, while level
 * "force" gives a Force gate that dismissSoft leaves in place. AppUpdateStore's gate is read as
 * shared static state, so the test puts the server back and re-checks at the end.
 */
package com.lorvero.lorvero.core

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateStoreTest {
    companion object {
        /**
         * Evaluates Backend.server once, before any test of this class runs.
         */
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @Test fun reportsSoftThenForceAndOnlySoftCanBeDismissed() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val auth = Backend.server.auth
        try {
            auth.latestVersion = 99; auth.updateLevel = "soft"
            AppUpdateStore.check(ctx, Graph.api)
            val soft = AppUpdateStore.gate.value as AppUpdateStore.Gate.Soft
            assertTrue(soft.url.endsWith("lorvero.apk"))
            AppUpdateStore.dismissSoft()
            assertEquals(AppUpdateStore.Gate.None, AppUpdateStore.gate.value)
            auth.updateLevel = "force"
            AppUpdateStore.check(ctx, Graph.api)
            AppUpdateStore.dismissSoft()
            assertTrue(AppUpdateStore.gate.value is AppUpdateStore.Gate.Force)
        } finally {
            // Version 0 with level "none" and a fresh check clear the shared gate, so a later test
            // does not start with a Soft or Force gate.
            auth.latestVersion = 0; auth.updateLevel = "none"
            AppUpdateStore.check(ctx, Graph.api)
        }
    }
}
