/*
 * Checks the shared block and report actions against the server held by Backend. Each test starts
 * signed out, checks the refusal text, signs in, then reads the server's state or the returned
 * text. Block results are read from the server's per-user block sets.
 */
package com.lorvero.lorvero.ui.common

import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UgcActionsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @Before fun fresh() = Backend.loggedOut()

    /**
     * Runs the suspend block and returns the message of whatever it throws, or null if it
     * finishes, so refusals can be compared as plain text.
     */
    private fun failure(block: suspend () -> Any) = runBlocking { runCatching { block() }.exceptionOrNull()?.message }

    @Test fun blockThenUnblockAUser() = runBlocking {
        val other = Backend.server.auth.createUser("x${Backend.server.nextId()}@example.com", "secret1")
        assertEquals("请先登录", failure { ugcToggleBlock(other.id) })
        Backend.signIn()
        val me = Graph.auth.user.value!!.id
        // ugcToggleBlock returns true when the call leaves the user blocked and false when it
        // lifts the block, and the server's set for me follows each call.
        assertTrue(ugcToggleBlock(other.id))
        assertEquals(setOf(other.id), Backend.server.home.blocks[me])
        assertFalse(ugcToggleBlock(other.id))
        assertEquals(emptySet<Int>(), Backend.server.home.blocks[me])
        assertEquals("不能拉黑自己", failure { ugcToggleBlock(me) })
    }

    @Test fun reportNeedsSignInAndAReason() = runBlocking {
        val item = Backend.server.home.listings.first()
        assertEquals("请先登录", failure { ugcReport("classified", item.id, "fake") })
        Backend.signIn()
        // An empty reason is refused with a message that mentions the reason.
        assertTrue(failure { ugcReport("classified", item.id, "") }!!.contains("reason"))
        assertTrue(ugcReport("classified", item.id, "fake").startsWith("举报已提交"))
    }
}
