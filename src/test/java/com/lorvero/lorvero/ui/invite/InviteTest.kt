/*
 * Robolectric tests for invitations: the invite page with its code, statistics and binding of a
 * friend's code, the prompt shown when signed out, and two timed prompts. Binding is checked
 * through the UI and also through `InviteService.bind` called directly, to read the server's
 * refusal messages. The promo and the bind sheet are driven by their job classes with plain state
 * holders and `runTest`, with stored preferences backdated or counters raised to reach their
 * thresholds without real waiting. The stub's `agent` routes supply each user's code and hold the
 * list of bindings.
 */
package com.lorvero.lorvero.ui.invite

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.InviteBindPromptJob
import com.lorvero.lorvero.InvitePromoDelay
import com.lorvero.lorvero.core.AuthUser
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.ui.theme.LorveroTheme
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InviteTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    @Before fun fresh() = Backend.loggedOut()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val invites get() = Backend.server.agent
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Returns the server's error message, or null when the bind succeeds.
     */
    private fun bindError(code: String) = runBlocking {
        runCatching { InviteService.bind(code, Graph.auth.deviceId, Graph.auth.validAccessToken()!!) }.exceptionOrNull()?.message
    }

    @Test fun invitePageShowsCodeAndStatsAndBindsAFriendsCodeOnce() {
        // `nextId` makes the email unique, so repeated runs against the shared stub do not clash.
        val friend = Backend.server.auth.createUser("f${Backend.server.nextId()}@example.com", "secret1", "老王")
        Backend.signIn()
        val me = Graph.auth.user.value!!.id
        // Someone I invited earlier counts in my stats.
        invites.bindings += com.lorvero.stubs.AgentRoutes.Binding(me, Backend.server.nextId(), "other-device")
        compose.setContent { LorveroTheme { InviteScreen(onBack = {}, onNeedLogin = {}) } }
        compose.waitUntil(30_000) { shows(invites.codeOf(me)) }
        // Loose check: `shows("1")` is true for any node whose whole text is "1".
        assertTrue(shows("累计邀请") && shows("1"))
        // An empty code and my own code are refused by the server.
        assertEquals("请输入邀请码", bindError(" "))
        assertEquals("不能绑定自己的邀请码", bindError(invites.codeOf(me)))
        // `performScrollTo` is needed because the field can sit below the visible area of the
        // page.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput(invites.codeOf(friend.id))
        compose.onNodeWithText("确认").performScrollTo().performClick()
        compose.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == "绑定成功" }
        // The page reloads: the bind field is gone and the binding is shown.
        compose.waitUntil(30_000) { shows("我的邀请人绑定：已绑定 老王") }
        assertFalse(shows("填写好友邀请码"))
        // A second bind after a successful one is refused.
        assertEquals("你已绑定过邀请码", bindError(invites.codeOf(friend.id)))
    }

    @Test fun signedOutInvitePageAsksForLogin() {
        var askedLogin = false
        compose.setContent { LorveroTheme { InviteScreen(onBack = {}, onNeedLogin = { askedLogin = true }) } }
        // The page asks for login by itself when no user is signed in.
        compose.waitUntil(30_000) { askedLogin }
    }

    @Test fun promoShowsAfterItsDelayOnce() = runTest {
        Backend.signIn()
        val user = mutableStateOf<AuthUser?>(Graph.auth.user.value)
        val shown = mutableStateOf(false)
        // The first check only notes the first sighting; the promo waits two days from it.
        InvitePromoDelay(ctx, user, shown).show()
        assertFalse(shown.value)
        // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, one day beyond the two-day wait, and `commit`
        // writes it before the next check.
        ctx.getSharedPreferences("invite_promo", Context.MODE_PRIVATE).edit()
            .putLong("first_seen", System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000).commit()
        InvitePromoDelay(ctx, user, shown).show()
        assertTrue(shown.value)
        shown.value = false
        // A third check shows nothing, because the promo appears only once.
        InvitePromoDelay(ctx, user, shown).show()
        assertFalse(shown.value)
    }

    @Test fun bindSheetAppearsAfterEnoughForegroundTime() {
        Backend.signIn()
        val user = mutableStateOf<AuthUser?>(Graph.auth.user.value)
        val promo = mutableStateOf(false)
        val sheet = mutableStateOf(false)
        InviteBindPrompt.addSeconds(ctx, 120)
        // 60 s short of the threshold: the job waits them out, counts them and then asks.
        runTest { InviteBindPromptJob(ctx, user, promo, sheet).run() }
        assertTrue(sheet.value)
        // The waited seconds were added to the stored counter, bringing it exactly to the
        // threshold.
        assertEquals(InviteBindPrompt.SECONDS_NEEDED, InviteBindPrompt.seconds(ctx))
        // "没有邀请码" closes the sheet for good.
        var dismissed = false
        compose.setContent { LorveroTheme { InviteBindPromptSheet(onDismiss = { dismissed = true }) } }
        compose.onNodeWithText("没有邀请码").performClick()
        assertTrue(dismissed)
        sheet.value = false
        runTest { InviteBindPromptJob(ctx, user, promo, sheet).run() }
        // The `onDismiss` given here only sets a local flag, so the refusal this second run
        // respects was recorded by the sheet itself.
        assertFalse(sheet.value)
    }
}
