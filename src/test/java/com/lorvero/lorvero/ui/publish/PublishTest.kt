/*
 * Drives the publishing screens and PublishApi against the in-process stub backend under
 * Robolectric. Each test checks the outcome both on screen and in the server's publish store. A
 * test signs in, then either renders a composable and taps through it or calls PublishApi directly
 * with a current access token. The backend is started once per class. Before each test the user is
 * logged out and the operator's publish-as target is cleared, so no user or target carries over
 * from the previous test.
 */
package com.lorvero.lorvero.ui.publish

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.answeringRegistry
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.waitFor
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.theme.LorveroTheme
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * A tall 360×1200dp phone screen, so more of each form is laid out at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class PublishTest {
    companion object {
        /**
         * Reading Backend.server starts the shared stub server before the first test, and the
         * value is discarded. Every test in the class then works against the same server, so its
         * data accumulates across tests.
         */
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    /**
     * Clearing OperatorPublishStore matters because the operator test leaves a publish-as target
     * set, and a later ordinary create would otherwise carry it.
     */
    @Before fun fresh() { Backend.loggedOut(); OperatorPublishStore.reset() }

    private val server get() = Backend.server
    /**
     * Throws on a null user, so call it only after Backend.signIn or Graph.auth.login.
     */
    private fun me() = Graph.auth.user.value!!.id
    /**
     * True when at least one semantics node has this text; a wait on it polls until the text
     * appears.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Blocks on the live scene list; first throws NoSuchElementException if no scene has the slug.
     */
    private fun scene(slug: String) = runBlocking { PublishApi.scenes().first { it.slug == slug } }

    @Test fun hubListsScenesAndGatesAMerchantOnlySceneForANonMerchant() {
        Backend.signIn()
        var merchant = false
        compose.setContent { LorveroTheme { PublishSceneScreen(onClose = {}, onOpenMyPosts = {}, onOpenMerchant = { merchant = true }) } }
        compose.waitFor { shows("二手闲置") && shows("卖闲置") }
        // "商品" can label more than one node, so the first match is tapped.
        compose.onAllNodesWithText("商品").onFirst().performClick()
        compose.waitFor { shows("上架商品") }
        compose.onNodeWithText("上架商品").performClick()
        compose.waitFor { shows("该类目仅限商家发布") }
        compose.onNodeWithText("立即入驻").performClick()
        // merchant flips only inside the onOpenMerchant callback, so this wait proves the gate's
        // button reached it.
        compose.waitFor { merchant }
    }

    @Test fun classifiedNeedsATitleAndWaitsForReviewInMyPosts() {
        Backend.signIn()
        val job = scene("job")
        compose.setContent { LorveroTheme { PublishFormScreen(PublishTarget(job, "offer"), null, onBack = {}, onDone = {}) } }
        compose.waitFor { shows("立即发布") && shows("薪资") }
        // Tapping publish with an empty title only raises a toast; the following assertion
        // confirms that no post owned by this user reached the server.
        compose.onNodeWithText("立即发布").performClick()
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "请填写标题" }
        assertTrue(server.publish.posts.values.none { it.ownerId == me() })
        // Fields are found by the placeholder they show while empty, combined with
        // hasSetTextAction so that plain labels with the same text are not matched.
        compose.onNode(hasSetTextAction() and hasText("一句话说明你要发布的内容")).performTextInput("招聘收银员")
        compose.onNode(hasSetTextAction() and hasText("选填")).performTextInput("2300")
        compose.onNodeWithText("立即发布").performClick()
        compose.waitFor { shows("已提交，等待审核") }
        // The post is read back through the app's own my-posts endpoint, page 1, so status label
        // and price are checked as the client receives them. items[0] is taken as the new post,
        // which holds because this user has published nothing else.
        val mine = runBlocking { JSONObject(Graph.api.get("/api/v1/app-my-posts.php?page=1", Graph.auth.validAccessToken())) }
        val first = mine.getJSONArray("items").getJSONObject(0)
        assertEquals("招聘收银员", first.getString("title"))
        assertEquals("审核中", first.getString("status_label"))
        // Priced as live listings are.
        assertEquals("R$ 2300", first.getString("price"))
    }

    /**
     * Calls the three steps of the photo flow by hand. create returns the new id and its status,
     * uploadImage stores bytes for slot 0 and returns their key, and bindMedia attaches keys to
     * the post.
     */
    @Test fun photosAreUploadedAndBoundToTheClassified() = runBlocking {
        Backend.signIn()
        val token = Graph.auth.validAccessToken()!!
        val (id, status) = PublishApi.create("/api/v1/app-classified.php",
            JSONObject().put("scene", "second_hand").put("direction", "offer").put("title", "九成新冰箱"), "classified_id", token)
        assertEquals("pending", status)
        val key = PublishApi.uploadImage("classified_id", id, 0, byteArrayOf(1, 2, 3), token)
        PublishApi.bindMedia("/api/v1/app-classified.php", JSONObject().put("classified_id", id)
            .put("media", JSONArray().put(JSONObject().put("ossKey", key).put("type", "image"))), token)
        // After binding, the post's media holds exactly the one uploaded key.
        assertEquals(listOf(key), server.publish.posts[id]!!.media)
        // A key that was never uploaded is refused.
        try {
            PublishApi.bindMedia("/api/v1/app-classified.php", JSONObject().put("classified_id", id)
                .put("media", JSONArray().put(JSONObject().put("ossKey", "media/none.jpg"))), token)
            // Reached only if bindMedia returned normally; the expected path is the PublishError
            // with the server's message.
            fail()
        } catch (e: PublishApi.PublishError) { assertEquals("媒体未上传", e.message) }
    }

    @Test fun demandIsSubmitted() {
        Backend.signIn()
        val product = scene("product")
        compose.setContent { LorveroTheme { DemandPublishFormScreen(PublishTarget(product, "wanted"), null, onBack = {}, onDone = {}) } }
        compose.waitFor { shows("立即发布") }
        compose.onNode(hasSetTextAction() and hasText("想买什么？")).performTextInput("求购老干妈 100 瓶")
        compose.onNodeWithText("立即发布").performClick()
        compose.waitFor { shows("已提交，等待审核") }
        // single also proves that exactly one post was created for this user.
        val post = server.publish.posts.values.single { it.ownerId == me() }
        assertEquals("demand", post.type)
        assertEquals("buying", post.module)
    }

    @Test fun aRetryAfterAPictureFailsPublishesTheDemandItCreatedFirst() {
        Backend.signIn()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // A cache file with text content, so reading it as a picture fails.
        val broken = File(app.cacheDir, "broken.jpg").apply { writeText("not a picture") }
        // The system photo picker answers with a file that is no picture.
        val owner = answeringRegistry { listOf(Uri.fromFile(broken)) }
        val product = scene("product")
        // Supplies owner as the result-registry owner, so the screen's picker launch is answered
        // with the broken file.
        compose.setContent { LorveroTheme { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
            DemandPublishFormScreen(PublishTarget(product, "wanted"), null, onBack = {}, onDone = {})
        } } }
        compose.waitFor { shows("立即发布") }
        compose.onNode(hasSetTextAction() and hasText("想买什么？")).performTextInput("求购电饭煲")
        compose.onNodeWithContentDescription("添加图片").performClick()
        // A "移除" button appears once the picked file has been added to the form.
        compose.waitFor { compose.onAllNodesWithContentDescription("移除").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("立即发布").performClick()
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "图片读取失败" }
        // Without the picture, publishing again completes the demand that the first tap created.
        compose.onNodeWithContentDescription("移除").performClick()
        compose.onNodeWithText("立即发布").performClick()
        compose.waitFor { shows("已提交，等待审核") }
        // A count of one shows that the retry finished the demand from the first tap instead of
        // creating a second.
        assertEquals(1, server.publish.posts.values.count { it.ownerId == me() })
    }

    @Test fun operatorPublishesAsAnotherUserAndOthersMayNot() = runBlocking {
        // nextId keeps the email unique on the shared server.
        val other = server.auth.createUser("u${server.nextId()}@example.com", "secret1", "代发对象")
        // The operator seeded at start-up.
        Graph.auth.login("operator@lorvero.test", "secret1")
        // From here on, PublishApi.create publishes as the chosen user, and the server stores that
        // user as the owner.
        OperatorPublishStore.set(PublishAsTarget(other.id, other.nickname, null))
        val body = JSONObject().put("scene", "job").put("direction", "offer").put("title", "代发：招聘厨师")
        val (id, _) = PublishApi.create("/api/v1/app-classified.php", body, "classified_id", Graph.auth.validAccessToken()!!)
        assertEquals(other.id, server.publish.posts[id]!!.ownerId)

        // The publish-as target is still set, so an ordinary user's create carries it and the
        // server refuses it.
        Backend.signIn()
        try {
            PublishApi.create("/api/v1/app-classified.php", JSONObject().put("scene", "job").put("title", "x"),
                "classified_id", Graph.auth.validAccessToken()!!)
            fail()
        } catch (e: PublishApi.PublishError) { assertEquals("无权代发", e.message) }
    }
}
