package com.lorvero.lorvero.ui.forex

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.answeringRegistry
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.waitFor
import com.lorvero.lorvero.ui.common.ugcToggleBlock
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

/** Posting goes through uploads on Dispatchers.IO; the effects resume on the main looper as on a device. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ForexTalkTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    @Before fun fresh() = Backend.loggedOut()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun token() = runBlocking { Graph.auth.validAccessToken()!! }

    @Test fun aTalkWithAnImageIsPostedShownAndLiked() {
        Backend.signIn()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val png = File(app.cacheDir, "fx-test.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The system photo picker answers with one picture.
        val owner = answeringRegistry { listOf(Uri.fromFile(png)) }
        compose.setContent { LorveroTheme { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { ForexTalkScreen(onOpenUser = {}) } } }
        compose.onNodeWithContentDescription("写汇评").performClick()
        compose.waitFor { shows("写下你的汇评…") }
        compose.onNode(hasSetTextAction()).performTextInput("雷亚尔今天走强")
        compose.onNodeWithText("+").performClick()
        compose.waitFor { shows("🖼") }
        compose.onNodeWithText("发布").performClick()
        compose.waitFor { !shows("锚定汇率:") }
        // Other tests' talks may be in the feed: the list keeps the card it showed in place, and the new one is first.
        // The list is the first scrollable node; a card's picture grid is another.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToIndex(0)
        compose.waitFor { shows("雷亚尔今天走强") }
        val post = runBlocking { ForexService.talkList(1, token()) }.first.first()
        assertEquals("雷亚尔今天走强", post.content)
        assertEquals("发布时 1USD = ${FXFormat.rate(post.rate!!)} BRL", post.rateTag)
        val image = OkHttpClient().newCall(Request.Builder().url(post.images.single()).build()).execute()
        assertTrue(image.isSuccessful && image.body!!.bytes().isNotEmpty())
        // The card's second counter is the like count.
        compose.onAllNodesWithText("0")[1].performClick()
        compose.waitFor { runBlocking { ForexService.talkList(1, token()) }.first.first().liked }
    }

    @Test fun theFeedPagesOnAtItsEndWhenANewTalkShiftsThePages() {
        val other = Backend.server.auth.createUser("x${Backend.server.nextId()}@example.com", "secret1", "汇友")
        val t = Backend.server.auth.issue(other).getString("access_token")
        runBlocking { repeat(11) { ForexService.talkPost(t, "翻页汇评第${it}条", "USD", "BRL", "mid") } }
        compose.setContent { LorveroTheme { ForexTalkScreen(onOpenUser = {}) } }
        compose.waitFor { shows("翻页汇评第10条") }
        // A new talk moves the second page's first row back onto it: 第1条 comes again.
        runBlocking { ForexService.talkPost(t, "翻页后的新汇评", "USD", "BRL", "mid") }
        // The end of the first page: the spacer after the ten talks is the last row in view.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToIndex(10)
        compose.waitFor { shows("翻页汇评第0条") }
    }

    @Test fun aBlockedAuthorsTalksStayOutAfterAReload() = runBlocking {
        val other = Backend.server.auth.createUser("x${Backend.server.nextId()}@example.com", "secret1", "汇友")
        ForexService.talkPost(Backend.server.auth.issue(other).getString("access_token"), "被拉黑前的汇评", "USD", "BRL", "mid")
        Backend.signIn()
        assertTrue(ForexService.talkList(1, token()).first.any { it.user.id == other.id })
        ugcToggleBlock(other.id)
        assertFalse(ForexService.talkList(1, token()).first.any { it.user.id == other.id })
    }
}
