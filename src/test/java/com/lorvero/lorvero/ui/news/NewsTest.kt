/*
 * Drives the news screens under Robolectric against the in-process stub backend, checking both
 * what the UI shows and what the stub's news store holds afterwards. Each test starts logged out,
 * and tests that need a user call Backend.signIn first, after which me() reads the signed-in id
 * from Graph.auth. Most tests render a screen through the compose rule and poll with waitFor until
 * the asynchronous loads land. The comment, tip and report tests instead call the top-level action
 * functions directly inside runBlocking with hand-built state holders, then assert on those
 * holders and on the stub's collections.
 */
package com.lorvero.lorvero.ui.news

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.waitFor
import com.lorvero.lorvero.ui.theme.LorveroTheme
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowToast

/** A tall screen, so the feed page under the hot list has room for its action rail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class NewsTest {
    /**
     * Reads Backend.server once before any test in the class runs; the value is discarded, only
     * the read matters.
     */
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    /**
     * Runs before every test, so no signed-in user or token carries over from the previous test.
     */
    @Before fun fresh() = Backend.loggedOut()

    private val news get() = Backend.server.news
    /**
     * Checks the current tree once without waiting; true as soon as any node's text matches, so a
     * text shown twice still counts.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitFor { shows(text) }
    /**
     * Throws if nobody is signed in, so only tests that called Backend.signIn may use it.
     */
    private fun me() = Graph.auth.user.value!!.id

    /**
     * Renders the feed for a new view model and blocks until its first page has arrived, so
     * callers can index vm.articles straight away.
     */
    private fun feed(): NewsViewModel {
        val vm = NewsViewModel()
        compose.setContent { LorveroTheme { NewsScreen(vm) } }
        compose.waitFor { vm.articles.value.isNotEmpty() }
        return vm
    }

    @Test fun browseFeedAndSwitchCategory() {
        val vm = feed()
        waitFor("圣保罗地铁新线路正式开通")
        // Labels are clicked by their first match, since a label can match more than one node.
        compose.onAllNodesWithText("本地").onFirst().performClick()
        // The local tab brings its sub filters; picking one narrows the list to it.
        compose.waitFor { vm.articles.value.all { it.category?.slug == "local" } }
        compose.onAllNodesWithText("圣保罗").onFirst().performClick()
        // The wait ends only when the view model's chosen sub filter and every listed article
        // agree.
        compose.waitFor { vm.sub.value == "sao-paulo" && vm.articles.value.all { it.subcategory?.slug == "sao-paulo" } }
        compose.onAllNodesWithText("财经").onFirst().performClick()
        compose.waitFor { vm.articles.value.isNotEmpty() && vm.articles.value.all { it.category?.slug == "finance" } }
        // Switching to another top category drops the sub filter picked under the local tab.
        assertEquals(null, vm.sub.value)
    }

    @Test fun secondPageLoadsAtTheEndAndViewsAreCounted() {
        // The stub marks an article as top, and the feed is expected to put it first.
        val top = news.articles.values.first { it.isTop }
        val before = top.views
        val vm = feed()
        val first = vm.articles.value
        assertEquals(top.id, first[0].id)
        // The first page entering composition records its view.
        compose.waitFor { top.views == before + 1 }
        // Index 5 is not near enough the end of the ten-item first page, so no second page is
        // fetched and the size stays 10.
        vm.loadMoreIfNeeded(first[5])
        compose.waitForIdle()
        assertEquals(10, vm.articles.value.size)
        // Index 8 is second to last on the first page, which does start the next fetch: 10 plus 10
        // gives 20.
        vm.loadMoreIfNeeded(first[8])
        compose.waitFor { vm.articles.value.size == 20 }
        // Twenty distinct ids means the second page repeats nothing from the first.
        assertEquals(20, vm.articles.value.map { it.id }.toSet().size)
    }

    @Test fun likeFavoriteAndFollowNeedLoginThenToggle() {
        var askedLogin = false
        val vm = NewsViewModel()
        compose.setContent { LorveroTheme { NewsScreen(vm, onNeedLogin = { askedLogin = true }) } }
        compose.waitFor { vm.articles.value.isNotEmpty() }
        // Logged out, the like button calls onNeedLogin and does not like the article.
        compose.onAllNodesWithContentDescription("赞").onFirst().performClick()
        compose.waitFor { askedLogin }

        Backend.signIn()
        // The article's like count is expected to start at zero, so one click gives 1 and a second
        // click returns it to 0.
        val a = vm.articles.value[0]
        compose.onAllNodesWithContentDescription("赞").onFirst().performClick()
        // Each step checks both the stub's like set for this user and the view model's copy of the
        // article, which must agree.
        compose.waitFor { me() in news.articles[a.id]!!.likes && vm.articles.value[0].isLiked && vm.articles.value[0].likeCount == 1 }
        compose.onAllNodesWithContentDescription("赞").onFirst().performClick()
        compose.waitFor { me() !in news.articles[a.id]!!.likes && !vm.articles.value[0].isLiked && vm.articles.value[0].likeCount == 0 }

        compose.onAllNodesWithContentDescription("收藏").onFirst().performClick()
        compose.waitFor { me() in news.articles[a.id]!!.favorites && vm.articles.value[0].isFavorited }
        compose.onAllNodesWithContentDescription("收藏").onFirst().performClick()
        compose.waitFor { me() !in news.articles[a.id]!!.favorites && !vm.articles.value[0].isFavorited }

        // Following applies to every listed article by that publisher.
        compose.onAllNodesWithContentDescription("关注").onFirst().performClick()
        compose.waitFor { news.follows[me()]?.contains(a.publisher.id) == true &&
            vm.articles.value.filter { it.publisher.id == a.publisher.id }.all { it.publisher.isFollowing } }
    }

    @Test fun commentReplyAndLikeAComment() = runBlocking {
        Backend.signIn()
        val vm = NewsViewModel()
        // The newest article, the one with the highest id, is fetched with the current token.
        val article = NewsService.article(news.articles.keys.max(), Graph.auth.validAccessToken())!!
        // Puts the article into vm.articles at index 0, where its comment count is read back
        // below.
        vm.setSingle(article)
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val comments = mutableStateOf<List<NewsComment>>(emptyList())
        val loaded = mutableStateOf(false)
        val input = mutableStateOf("写得好")
        val replyTo = mutableStateOf<NewsComment?>(null)
        val sending = mutableStateOf(false)
        // By the time sendComment returns, the comment is listed, the article's count is 1 and the
        // input is cleared.
        sendComment({}, sending, article, input, replyTo, vm, comments, loaded, context)
        assertEquals(listOf("写得好"), comments.value.map { it.content })
        assertEquals(1, vm.articles.value[0].commentCount)
        assertEquals("", input.value)

        replyTo.value = comments.value[0]
        input.value = "同意"
        // The updated article from the view model is passed, so its count already includes the
        // first comment.
        sendComment({}, sending, vm.articles.value[0], input, replyTo, vm, comments, loaded, context)
        assertEquals(listOf("同意"), comments.value[0].replies.map { it.content })
        // Sending a reply clears the reply target, so the next message is top level again.
        assertEquals(null, replyTo.value)

        toggleCommentLike({}, comments.value[0], article, comments, loaded)
        assertTrue(comments.value[0].isLiked)
        assertEquals(1, comments.value[0].likeCount)
        // Reply likes go through their own function, which updates the nested reply inside the
        // same comments list.
        toggleReplyLike({}, comments.value[0].replies[0], article, comments, loaded)
        assertTrue(comments.value[0].replies[0].isLiked)

        // An empty comment is refused by the server; the input stays for a retry.
        input.value = "  "
        sendComment({}, sending, article, input, replyTo, vm, comments, loaded, context)
        assertEquals(1, comments.value.size)
        // The sending flag is back to false even after a refusal.
        assertFalse(sending.value)
    }

    @Test fun replyingToANestedReplyAddressesItsAuthor() {
        Backend.signIn()
        // Uses the lowest-id article; the comments below are written straight into the stub's
        // store, not through the API.
        val id = news.articles.keys.min()
        val a = Backend.server.auth.createUser("a${Backend.server.nextId()}@example.com", "secret1", "甲")
        val b = Backend.server.auth.createUser("b${Backend.server.nextId()}@example.com", "secret1", "乙")
        // A top-level comment by user 甲, with no parent.
        val top = com.lorvero.stubs.NewsRoutes.Comment(Backend.server.nextId(), id, a.id, "首评", null, null).also { news.comments[it.id] = it }
        // The second comment, by user 乙, is given the top comment's id and 甲's id, placing it as a
        // reply under that comment.
        com.lorvero.stubs.NewsRoutes.Comment(Backend.server.nextId(), id, b.id, "跟帖", top.id, a.id).also { news.comments[it.id] = it }
        val article = runBlocking { NewsService.article(id, Graph.auth.validAccessToken())!! }
        compose.setContent { LorveroTheme { NewsCommentSheet(article, NewsViewModel(), {}, {}) } }
        waitFor("跟帖")
        // Tapping the nested reply must address its own author, 乙, not the top comment's author.
        compose.onNodeWithText("跟帖").performClick()
        waitFor("回复 乙")
    }

    @Test fun searchOpensAnArticle() {
        var opened = 0
        compose.setContent { LorveroTheme { NewsSearchScreen(onOpenArticle = { opened = it }) } }
        // The search screen has one text field, so hasSetTextAction finds it alone.
        compose.onNode(hasSetTextAction()).performTextInput("第6期")
        compose.onNodeWithText("搜索").performClick()
        waitFor("本地快讯 第6期")
        compose.onNodeWithText("本地快讯 第6期").performClick()
        // The callback receives the article's id, checked against the stub's record with the same
        // title.
        assertEquals(news.articles.values.first { it.title == "本地快讯 第6期" }.id, opened)
    }

    @Test fun singleArticleByIdAndMissingOne() {
        val id = news.articles.values.first { it.title == "国际快讯 第4期" }.id
        val missing = mutableStateOf(false)
        // Flipping the state recomposes the screen with an id the stub has no article for.
        compose.setContent { LorveroTheme { if (missing.value) NewsSingleScreen(999_999) else NewsSingleScreen(id) } }
        waitFor("国际快讯 第4期")
        missing.value = true
        waitFor("该资讯不存在或已下线")
    }

    @Test fun tipAgreementThenPayoutOpensTheForm() = runBlocking {
        Backend.signIn()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val status = mutableStateOf<NewsTipStatus?>(null)
        val showPayout = mutableStateOf(false)
        var opened = false
        // Agreeing without payout details leads to the PIX form, not the tip form.
        runNewsTipScreenLoad({ opened = true }, status, showPayout)
        // After loading, the returned status shows the agreement accepted.
        assertTrue(status.value!!.agreementAccepted)
        assertTrue(showPayout.value)
        assertFalse(opened)
        // NewsTipPayoutSave returns an action that is invoked at once; the PIX key is given with
        // surrounding spaces and the status shows it stored trimmed.
        NewsTipPayoutSave(mutableStateOf(false), mutableStateOf(""), mutableStateOf(" 123.456.789-00 "), mutableStateOf("李四"),
            { opened = true }, showPayout, status, context)()
        assertTrue(opened)
        assertFalse(showPayout.value)
        assertEquals("123.456.789-00", status.value!!.payout!!.pixKey)
    }

    @Test fun tipFormRefusesAnEmptyRequiredFieldThenSubmits() {
        Backend.signIn()
        runBlocking {
            val token = Graph.auth.validAccessToken()!!
            // Agreement and payout are set up directly through the service, so the form is reached
            // without those screens.
            NewsService.acceptAgreement(token)
            NewsService.savePayout(token, "cpf", "123.456.789-00", "李四")
        }
        var submitted = false
        compose.setContent { LorveroTheme { NewsTipFormScreen(onBack = {}, onSubmitted = { submitted = true }) } }
        // Fields are found by their placeholder text together with the text-input action.
        compose.onNode(hasSetTextAction() and hasText("一句话说清楚发生了什么（标题）")).performTextInput("街口发生追尾")
        // The content is required: the button stays off until it holds text.
        compose.onNodeWithText("提交爆料").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("时间、地点、经过说清楚，信息越完整越容易被采纳…")).performTextInput("今早八点两车追尾")
        compose.onNodeWithText("提交爆料").assertIsEnabled()
        // Submitted as the button does (the success toast needs the main looper, so not through a click here).
        runBlocking {
            // The submit action is built from new state holders holding the same title and
            // content, then invoked inside runBlocking.
            NewsTipFormSubmit(mutableStateOf(false), mutableStateOf(emptyList()), ApplicationProvider.getApplicationContext(),
                mutableStateOf("街口发生追尾"), mutableStateOf("今早八点两车追尾"), mutableStateOf(0)) { submitted = true }()
        }
        assertTrue(submitted)
        // Exactly one tip by this user, with the entered title, reached the stub.
        assertEquals(listOf("街口发生追尾"), news.tips.filter { it.userId == me() }.map { it.title })
    }

    @Test fun reportAnArticle() = runBlocking {
        Backend.signIn()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val article = NewsService.article(news.articles.keys.max(), Graph.auth.validAccessToken())!!
        reportArticle(context, article, "fake")
        assertEquals("举报已提交", ShadowToast.getTextOfLatestToast())
        // Each stored report is a list indexed by position: 1 holds the target type and 2 the
        // target id.
        assertTrue(Backend.server.forex.reports.any { it[1] == "news_article" && it[2] == article.id })
    }
}
