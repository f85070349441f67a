/*
 * Tests the forex screens and ForexService against the server held by Backend. It covers the quote
 * list and converter, trend series lengths, and the home card's change figure. It also covers
 * comment threads on talk posts, reporting and rate alerts. UI checks wait for text to appear, and
 * server state is read back through ForexService with the signed-in user's token. Native graphics
 * mode lets Robolectric render real drawing.
 */
package com.lorvero.lorvero.ui.forex

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.waitFor
import com.lorvero.lorvero.ui.theme.LorveroTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ForexTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    @Before fun fresh() = Backend.loggedOut()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Blocks until a valid access token is available. The !! means only tests that have signed in
     * may call it.
     */
    private fun token() = runBlocking { Graph.auth.validAccessToken()!! }

    @Test fun marketQuotesLoadAndAnAmountConverts() {
        compose.setContent { LorveroTheme { ForexScreen(onBack = {}, onOpenUser = {}) } }
        compose.waitFor { shows("1 USD = ") }
        // The quote list sits below the converter.
        compose.waitFor { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("巴西雷亚尔")) }.isSuccess }
        // Scrolls back to the top so the converter's text field is composed before typing into it.
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        // The expected text is built from the service's own quote. For example, a rate of 5 gives
        // FXFormat.amount(500.0).
        val rate = runBlocking { ForexService.quote("USD", "BRL") }.rate
        compose.onNode(hasSetTextAction()).performTextReplacement("100")
        compose.waitFor { shows("≈ ${FXFormat.amount(rate * 100)} BRL") }
        // An amount that does not parse keeps the last result.
        compose.onNode(hasSetTextAction()).performTextReplacement(".")
        // Lets any recomposition from the bad input finish before checking that the old result
        // still shows.
        compose.waitForIdle()
        assertTrue(shows("≈ ${FXFormat.amount(rate * 100)} BRL"))
    }

    @Test fun trendSeriesLoadsForTheChosenRange() {
        compose.setContent { LorveroTheme { ForexScreen(onBack = {}, onOpenUser = {}) } }
        compose.onNodeWithText("走势").performClick()
        // The trend tab is ready once its 1年 range chip and the CNY series appear.
        compose.waitFor { shows("1年") && compose.onAllNodesWithText("CNY").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("1周").performClick()
        compose.waitFor { compose.onAllNodesWithText("BRL").fetchSemanticsNodes().isNotEmpty() }
        val week = runBlocking { ForexService.history("USD", listOf("BRL", "CNY"), "1w") }
        assertEquals(listOf("BRL", "CNY"), week.map { it.quote })
        // A week gives 8 points and a year 366, one more than the number of days in each range.
        assertEquals(8, week[0].points.size)
        assertEquals(366, runBlocking { ForexService.history("USD", listOf("BRL"), "1y") }[0].points.size)
    }

    @Test fun homeCardShowsHowTheRealMovedAgainstTheYuan() {
        compose.setContent { LorveroTheme { HomeForexCard(onOpen = {}) } }
        val quote = runBlocking { ForexService.quote("BRL", "CNY") }
        // Each currency's curve has its own phase, so the pair's rate moves from day to day.
        assertFalse(quote.pctText == "+0.00%")
        compose.waitFor { shows(quote.pctText) }
        // The month series must hold more than one distinct value.
        assertTrue(runBlocking { ForexService.history("BRL", listOf("CNY"), "1m") }[0].points.map { it.v }.distinct().size > 1)
    }

    @Test fun commentsAndRepliesAreCountedThenDeleted() = runBlocking {
        Backend.signIn()
        val t = token()
        ForexService.talkPost(t, "看跌欧元", "EUR", "USD", "mid")
        // talkList returns a pair whose first part is the page's posts, newest first.
        val postId = ForexService.talkList(1, t).first.first().id
        ForexService.talkCommentAdd(t, postId, "同意")
        val top = ForexService.talkComments(postId, t).single()
        ForexService.talkCommentAdd(t, postId, "再补充", parentId = top.id, replyTo = top.user.id)
        // A reply to a reply still hangs under the top-level comment.
        val reply = ForexService.talkComments(postId, t).single().replies.single()
        ForexService.talkCommentAdd(t, postId, "第三条", parentId = reply.id, replyTo = reply.user.id)
        val tree = ForexService.talkComments(postId, t).single()
        assertEquals(listOf("再补充", "第三条"), tree.replies.map { it.content })
        // A reply's replyTo holds the nickname of the replied-to user. Here that is the same user,
        // since one account writes everything.
        assertEquals(top.user.nickname, tree.replies[1].replyTo)

        var count = -1
        compose.setContent { LorveroTheme { ForexCommentSheet(postId, onDismiss = {}, onOpenUser = {}, onCountChanged = { count = it }) } }
        compose.waitFor { shows("回复 ${top.user.nickname}: 第三条") }
        // The sheet reports three: one top-level comment plus its two replies.
        assertEquals(3, count)

        // Deleting the top-level comment takes its replies with it, leaving the post with no
        // comments.
        ForexService.talkCommentDelete(t, top.id)
        assertTrue(ForexService.talkComments(postId, t).isEmpty())
        ForexService.talkDelete(t, postId)
        assertFalse(ForexService.talkList(1, t).first.any { it.id == postId })
    }

    @Test fun aPostIsReported() = runBlocking {
        Backend.signIn()
        ForexService.talkPost(token(), "加群看行情", "USD", "BRL", "mid")
        val post = ForexService.talkList(1, token()).first.first()
        assertEquals("举报已提交", ForexRepository.reportPost(post.id, "引流"))
        // The server records each report as user id, "forex_post", post id and reason, in that
        // order.
        assertEquals(listOf(Graph.auth.user.value!!.id, "forex_post", post.id, "引流"), Backend.server.forex.reports.last())
    }

    @Test fun anAlertIsCreatedToggledAndDeleted() {
        Backend.signIn()
        compose.setContent { LorveroTheme { ForexAlertsScreen() } }
        compose.waitFor { shows("还没有提醒") }
        compose.onNodeWithText("+ 新建提醒").performClick()
        // An empty or non-numeric target is refused before anything is sent.
        compose.onNodeWithText("保存").performClick()
        assertEquals("请输入有效的目标值", ShadowToast.getTextOfLatestToast())
        // The target field is the third text field on the new-alert form.
        val target = compose.onAllNodes(hasSetTextAction())[2]
        target.performTextInput("abc")
        compose.onNodeWithText("保存").performClick()
        // A non-numeric target is refused too: the server still has no alert.
        assertTrue(runBlocking { ForexService.alerts(token()) }.isEmpty())
        target.performTextReplacement("5.5")
        compose.onNodeWithText("保存").performClick()
        compose.waitFor { shows("USD/BRL") }
        // The target is shown with four decimals, so 5.5 reads as 5.5000.
        compose.onNodeWithText("涨到 5.5000 以上").assertExists()

        // Flipping the row's switch must turn the alert off on the server, not only on screen.
        compose.onNode(isToggleable()).performClick()
        compose.waitFor { runBlocking { ForexService.alerts(token()) }.single().isActive.not() }
        compose.onNodeWithContentDescription("删除").performClick()
        compose.waitFor { shows("还没有提醒") }
        assertTrue(runBlocking { ForexService.alerts(token()) }.isEmpty())
    }
}
