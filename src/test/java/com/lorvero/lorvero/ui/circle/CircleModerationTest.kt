/*
 * Drives the circle feed's per-moment menu as a signed-in user, with one moment of their own and
 * one from another user seeded on the stub server. It deletes the own moment through a confirm
 * dialog, reports the other moment with a reason, and blocks its author. Each step is checked both
 * on screen and in the server's state: the moments list, the latest toast and the block set. Every
 * step waits up to 30 seconds, because each effect shows only after a network round trip.
 */
package com.lorvero.lorvero.ui.circle

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.ui.theme.LorveroTheme
import com.lorvero.stubs.CircleRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The feed's moderation menu. Its effects resume on the test thread, as on a device's main thread, since it toasts after the network. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CircleModerationTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    /**
     * Clears the shared moments list, so the feed holds only the moments this test posts.
     */
    @Before fun fresh() { Backend.loggedOut(); circle.moments.clear() }

    private val circle get() = Backend.server.circle
    /**
     * Matches substrings, so text inside a longer label also counts.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun someone(name: String) = Backend.server.auth.createUser("c${Backend.server.nextId()}@example.com", "secret1", name)
    /**
     * Gives the moment a fresh id from nextId and adds it straight to the server's list, so the
     * feed loads it like any other post.
     */
    private fun post(userId: Int, text: String) =
        CircleRoutes.Moment(Backend.server.nextId(), userId, text, "none", "public", null, null, null).also { circle.moments += it }
    private fun feed() = compose.setContent { LorveroTheme { CircleScreen(onNeedLogin = {}, onOpenUser = {}) } }

    @Test fun deleteOwnMomentAndReportAndBlockOthers() {
        Backend.signIn()
        val me = Graph.auth.user.value!!.id
        val mine = post(me, "我的动态")
        val spammer = someone("广告号")
        post(spammer.id, "便宜出售")
        feed()
        compose.waitUntil(30_000) { shows("我的动态") && shows("便宜出售") }
        // Own moment: 更多 → 删除 → confirm.
        compose.onAllNodes(hasContentDescription("更多"))[1].performClick()
        compose.onNodeWithText("删除").performClick()
        // The first 删除 is the menu item. This one, which must be clickable, is the confirm button
        // in the dialog.
        compose.onNode(hasText("删除") and hasClickAction()).performClick()
        compose.waitUntil(30_000) { mine !in circle.moments }
        assertFalse(shows("我的动态"))
        // Someone else's: report with a reason, then block.
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("举报该动态").performClick()
        compose.onNodeWithText("虚假信息").performClick()
        compose.waitUntil(30_000) { ShadowToast.getTextOfLatestToast()?.startsWith("举报已提交") == true }
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("拉黑该用户").performClick()
        compose.onNode(hasText("拉黑") and hasClickAction()).performClick()
        compose.waitUntil(30_000) { !shows("便宜出售") }
        // The block set for the signed-in user now holds exactly the spammer's id.
        assertEquals(setOf(spammer.id), Backend.server.home.blocks[me])
    }
}
