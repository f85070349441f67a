/*
 * Runs the circle screens against the stub server. The tests cover the feed's paging and hidden
 * private moments, liking with rollback, comments and replies, publishing photos with a retry, the
 * map picker, profiles with follow and unfollow, follow requests for private accounts, and paged
 * follow lists. Moments, comments, follows and files are read or seeded directly in
 * Backend.server's maps, so each test can check the server side of what the UI did. Every test
 * starts logged out with no moments, and waitFor polls because every screen loads over the
 * network.
 */
package com.lorvero.lorvero.ui.circle

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.waitFor
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.theme.LorveroTheme
import com.lorvero.stubs.CircleRoutes
import com.lorvero.stubs.ShopRoutes
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CircleTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    /**
     * Emptying moments lets tests use single() and index 0 on the feed without counting other
     * tests' posts.
     */
    @Before fun fresh() { Backend.loggedOut(); circle.moments.clear() }

    private val circle get() = Backend.server.circle
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Matches substrings, so shows("动态1") is also true while only 动态12 is on screen. Exact matches
     * go through scrollsTo or button.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun scrollsTo(text: String) =
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess
    /**
     * Requires the Button role, so a label with the same text, such as a stats caption, is not
     * matched.
     */
    private fun button(text: String) = hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
    private fun someone(name: String) = Backend.server.auth.createUser("c${Backend.server.nextId()}@example.com", "secret1", name)
    private fun post(userId: Int, text: String, visibility: String = "public") =
        CircleRoutes.Moment(Backend.server.nextId(), userId, text, "none", visibility, null, null, null).also { circle.moments += it }
    private fun feed(onOpenUser: (Int) -> Unit = {}) =
        compose.setContent { LorveroTheme { CircleScreen(onNeedLogin = {}, onOpenUser = onOpenUser) } }

    @Test fun feedLoadsAndPagesAndHidesPrivateMoments() {
        val author = someone("阿明")
        (1..12).forEach { post(author.id, "动态$it") }
        post(author.id, "只给自己看", "private")
        var opened = 0
        feed { opened = it }
        compose.waitFor { shows("动态12") }
        // Tapping the author's name passes the author's id to onOpenUser.
        compose.onAllNodes(hasText("阿明"))[0].performClick()
        assertEquals(author.id, opened)
        // Page one holds ten; the last of them asks for the rest.
        compose.waitFor { scrollsTo("动态1") && shows("动态2") }
        // The private moment is the 13th post, and it is never shown to another viewer.
        assertFalse(shows("只给自己看"))
    }

    @Test fun likeUnlikeAndRollbackWhenRefused() {
        val m = post(someone("小红").id, "今天天气好")
        Backend.signIn()
        val me = Graph.auth.user.value!!.id
        feed()
        compose.waitFor { shows("今天天气好") }
        compose.onNodeWithContentDescription("点赞").performClick()
        // The author is told, on the notices list (消息 → 互动).
        compose.waitFor { me in m.likes && Backend.server.messages.interactions.any { it.userId == m.userId && it.type == "like" && it.momentId == m.id } }
        compose.onNodeWithContentDescription("取消点赞").performClick()
        // Un-liking takes the signed-in user's id back out of the moment's likes.
        compose.waitFor { me !in m.likes }
        // The moment is gone on the server: the like is refused and the optimistic heart goes back.
        val vm = CircleViewModel()
        vm.ensureLoaded()
        compose.waitFor { vm.items.value.isNotEmpty() }
        circle.moments.remove(m)
        // m is the only moment, so it is item 0.
        vm.toggleLike(vm.items.value[0]) {}
        // The heart turns on before the server answers.
        assertTrue(vm.items.value[0].isLiked)
        // After the refusal, both the liked flag and the count are back to their values before the
        // tap.
        compose.waitFor { !vm.items.value[0].isLiked && vm.items.value[0].likeCount == 0 }
    }

    @Test fun commentAndReply() {
        val author = someone("老李")
        val m = post(author.id, "求推荐餐厅")
        Backend.signIn()
        var posted = 0
        // posted counts the onPosted calls, one for each comment that went through.
        compose.setContent { LorveroTheme { CommentSheet(m.id, onDismiss = {}, onNeedLogin = {}, onPosted = { posted++ }) } }
        compose.waitFor { shows("还没有评论") }
        compose.onNode(hasSetTextAction()).performTextInput("去利伯达德")
        compose.onNodeWithText("发送").performClick()
        // Sending stays off until the post and the reload are done.
        compose.waitFor { shows("去利伯达德") && posted == 1 }
        compose.onNodeWithText("去利伯达德").performClick()
        // Tapping a comment makes it the reply target, and the input names its author.
        compose.waitFor { shows("回复 ${Graph.auth.user.value!!.nickname}") }
        compose.onNode(hasSetTextAction()).performTextInput("谢谢")
        compose.onNodeWithText("发送").performClick()
        compose.waitFor { shows("谢谢") && posted == 2 }
        val reply = circle.comments.single { it.content == "谢谢" }
        // The reply is stored with the first comment's id as its parent.
        assertEquals(circle.comments.single { it.content == "去利伯达德" }.id, reply.parentId)
        // The author hears of the comment; a reply to one's own comment is no notice.
        assertEquals(listOf(author.id to "comment"), Backend.server.messages.interactions.filter { it.momentId == m.id }.map { it.userId to it.type })
    }

    /**
     * Writes a 40×30 PNG to the cache directory and returns its file Uri, so the publish has a
     * real file to read and upload.
     */
    private fun photo(name: String): Uri {
        val f = File(ctx.cacheDir, name)
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    @Test fun publishTwoPhotosAndAFailedPublishOffersRetry() {
        // A draft with text, two photos and public visibility.
        val draft = CirclePublishManager.Draft("周末聚会", listOf(photo("a.png"), photo("b.png")), null, null, null, "public", null, null, null)
        feed()
        // Signed out, the publish fails and the banner offers retry.
        CirclePublishManager.publish(ctx, draft)
        compose.waitFor { shows("登录已失效") && shows("重试") }
        Backend.signIn()
        compose.onNodeWithText("重试").performClick()
        // The server's moment holds both photos, so a retry keeps the whole draft.
        compose.waitFor { circle.moments.any { it.content == "周末聚会" && it.media.size == 2 } }
        compose.waitFor { shows("周末聚会") }
        // Every media key of the single stored moment has a file in the server's file store.
        assertTrue(circle.moments.single().media.all { Backend.server.files.stored[it.key] != null })
    }

    @Test fun thePublishPagesMapPickerOpens() {
        Backend.signIn()
        compose.setContent { LorveroTheme { CirclePublishScreen(onDismiss = {}) } }
        compose.onNodeWithText("所在位置").performClick()
        // The picker shows its title and a search field.
        compose.waitFor { shows("地图选点") }
        compose.onNodeWithText("搜索地址/地点(区·市)并回车").assertExists()
    }

    @Test fun profileShowsStatsAndFollowsAndUnfollows() {
        val other = someone("阿强")
        // follows maps a follower's id to the ids that follower follows. Here a new fan follows
        // 阿强, which gives the profile a follower.
        Backend.server.news.follows.getOrPut(someone("粉丝甲").id) { java.util.concurrent.ConcurrentHashMap.newKeySet() } += other.id
        // A product on sale gives a user who is no merchant the 商品 tab.
        ShopRoutes.Product(Backend.server.nextId(), other.id).also { Backend.server.shop.products[it.id] = it }
        Backend.signIn()
        val me = Graph.auth.user.value!!.id
        // The profile is opened for the other user, with no-op callbacks.
        compose.setContent { LorveroTheme { UserProfileScreen(other.id, {}, { _, _ -> }, {}, { _, _, _ -> }, {}, {}) } }
        compose.waitFor { shows("阿强") && shows("粉丝") && shows("商品") }
        compose.onNode(button("关注")).performClick()
        compose.waitFor { shows("已关注") }
        // Following adds the other user to the signed-in user's follow set on the server.
        assertTrue(Backend.server.news.follows[me]!!.contains(other.id))
        compose.onNode(button("已关注")).performClick()
        compose.waitFor { !shows("已关注") }
        // Unfollowing takes them out of the same set again.
        assertFalse(Backend.server.news.follows[me]!!.contains(other.id))
    }

    @Test fun followingTheSeededPrivateAccountAsksItsOwner() {
        // A seeded private account, already on the server when it starts.
        val li = Backend.server.auth.byEmail("seller.li@lorvero.test")!!
        Backend.signIn()
        val me = Graph.auth.user.value!!.id
        compose.setContent { LorveroTheme { UserProfileScreen(li.id, {}, { _, _ -> }, {}, { _, _, _ -> }, {}, {}) } }
        // Waits for the follow button itself, which appears once the profile has loaded.
        compose.waitFor { shows("李姐租房") && compose.onAllNodes(button("关注")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(button("关注")).performClick()
        compose.waitFor { shows("已申请") }
        // A private account gets a follow request, queued under its owner's id...
        assertTrue(me in circle.followRequests[li.id]!!)
        // ...and no follow: the signed-in user's set, if there is one, does not hold the owner.
        assertFalse(Backend.server.news.follows[me]?.contains(li.id) == true)
    }

    @Test fun followListsPageAndARequestIsApproved() {
        Backend.signIn()
        val me = Graph.auth.user.value!!.id
        // Makes the signed-in user's account private, so others must ask before they can follow.
        circle.privateAccounts += me
        val fans = (1..22).map { someone("粉丝$it") }
        // 22 fans follow the signed-in user, which is enough for the list to need scrolling to the
        // last one.
        fans.forEach { Backend.server.news.follows.getOrPut(it.id) { java.util.concurrent.ConcurrentHashMap.newKeySet() } += me }
        val asker = someone("想关注")
        circle.followRequests.getOrPut(me) { java.util.concurrent.ConcurrentHashMap.newKeySet() } += asker.id
        // Opens the followers list of the signed-in user, who is the owner here, so the request
        // tab is offered.
        compose.setContent { LorveroTheme { FollowListScreen(me, true, "followers", {}, {}) } }
        compose.waitFor { shows("粉丝1") }
        compose.waitFor { scrollsTo("粉丝22") }
        compose.onNodeWithText("关注请求 1").performClick()
        compose.waitFor { shows("想关注") }
        compose.onNodeWithText("批准").performClick()
        compose.waitFor { !shows("想关注") }
        // The tab's count goes down with the handled request.
        compose.waitFor { !shows("关注请求 1") }
        // Approving the request turns it into a follow from the asker to the owner.
        assertTrue(Backend.server.news.follows[asker.id]!!.contains(me))
    }
}
