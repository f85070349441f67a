/*
 * Exercises the profile area's screens against the in-process stub server under Robolectric: the
 * profile tab, personal lists, view history, account security, identity verification, block list,
 * growth points, menu and settings. Tests seed the stub directly with users, listings, favorites
 * and hidden shops, render one screen through the compose rule, click through it, and then check
 * both the text shown and the stub's stored state. Verification codes are read back from the
 * stub's outbox with lastCode. Form fields are addressed by their position among text inputs, so
 * tests depend on the field order of each screen. Each test starts logged out.
 */
package com.lorvero.lorvero.ui.profile

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.waitFor
import com.lorvero.lorvero.ui.common.ugcToggleBlock
import com.lorvero.lorvero.ui.forex.ForexService
import com.lorvero.lorvero.ui.theme.LorveroTheme
import com.lorvero.stubs.HomeRoutes
import com.lorvero.stubs.ShopRoutes
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Bitmap draw and compress for real, which the identity test needs to
 * write its PNG file.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    companion object {
        /**
         * Reads Backend.server once before the class's tests run; the value itself is unused.
         */
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    @Before fun fresh() = Backend.loggedOut()

    private val server get() = Backend.server
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Blocks the calling thread on the token fetch and throws if no user is signed in.
     */
    private fun token() = runBlocking { Graph.auth.validAccessToken()!! }
    private fun me() = Graph.auth.user.value!!.id
    /**
     * Takes the newest mail sent to the address and pulls the first run of six digits from its
     * body; throws if there is no such mail or no code in it.
     */
    private fun lastCode(to: String) = Regex("\\d{6}").find(server.outbox.last { it.first == to }.second)!!.value
    /**
     * The i-th node that accepts text, in semantics tree order, so index 0 is the topmost field on
     * the current form.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    /**
     * Adds a classified listing priced R$ 10 straight into the stub's home listings; the default
     * publisher is the signed-in user, evaluated at each call, so calling without a publisher
     * needs a login.
     */
    private fun listing(title: String, publisher: Int = me()) = HomeRoutes.Listing(server.nextId(), "classified", title, "R$ 10",
        "d", "s", "c", "banner/1.png", publisher, null, emptyList(), "2026-01-01").also { server.home.listings += it }
    /**
     * Assumes a single scrollable container on screen; throws if the text is not found in it.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test fun theProfileTabAsksForLoginThenShowsTheUsersStats() {
        val routes = mutableListOf<String>()
        var askedLogin = false
        compose.setContent { LorveroTheme { MyScreen(onNeedLogin = { askedLogin = true }, onNavigate = { routes += it }) } }
        compose.onNodeWithText("登录 / 注册").performClick()
        // Logged out, the tab shows a login button whose click reaches onNeedLogin.
        assertTrue(askedLogin)

        val mail = "p${server.nextId()}@example.com"
        val user = server.auth.createUser(mail, "secret1", "资料页用户")
        // The user is seeded with one listing and agent rights before logging in, so the first
        // load already reflects both.
        listing("二手自行车", user.id)
        server.agent.makeAgent(user.id)
        runBlocking { Graph.auth.login(mail, "secret1") }
        // One listing is worth 2 growth points, matching the 1 × 2 row in the growth screen test.
        compose.waitFor { shows("成长值 2") }
        // The server's level label, to which the row adds 代理.
        compose.waitFor { shows("A级代理") }
        compose.onNodeWithText("资料页用户").assertExists()
        compose.onNodeWithText("成长值 2").performClick()
        // Clicking the growth value navigates with the route growth.
        assertEquals("growth", routes.last())
    }

    @Test fun myPostsFavoritesAndCommentsListAndPage() {
        Backend.signIn()
        // posts[0], titled 商品 1, is created first and so is the oldest.
        val posts = (1..21).map { listing("商品 $it") }
        // Favorites are stored as userId:type:id keys; one points at a classified listing and one
        // at a shop product.
        server.shop.favorites += "${me()}:classified:${posts[0].id}"
        val tea = ShopRoutes.Product(server.nextId(), me()).apply { nameZh = "收藏的茶叶" }.also { server.shop.products[it.id] = it }
        server.shop.favorites += "${me()}:market_product:${tea.id}"
        // A forex talk post with one comment by this user gives the comments tab something to
        // list.
        runBlocking { ForexService.talkPost(token(), "帖子", "USD", "BRL", "mid") }
        val postId = runBlocking { ForexService.talkList(1, token()).first.first().id }
        runBlocking { ForexService.talkCommentAdd(token(), postId, "我的评论内容") }
        val opened = mutableListOf<Pair<String, Int>>()
        val screen = mutableStateOf("posts")
        compose.setContent {
            LorveroTheme {
                when (screen.value) {
                    "posts" -> MyPostsScreen({}) { t, id -> opened += t to id }
                    "favorites" -> MyFavoritesScreen({}) { t, id -> opened += t to id }
                    else -> MyCommentsScreen({})
                }
            }
        }
        // Newest first, 20 to a page; the 21st (the oldest) comes with the next page.
        compose.waitFor { shows("商品 21") }
        assertFalse(shows("商品 1"))
        scrollTo("加载更多")
        compose.onNodeWithText("加载更多").performClick()
        // scrollTo throws until the next page has brought the item in, so runCatching turns it
        // into a check that can be retried.
        compose.waitFor { runCatching { scrollTo("商品 1") }.isSuccess }
        compose.onNodeWithText("商品 1").performClick()
        // Listings open with their type string and id.
        assertEquals("classified" to posts[0].id, opened.last())

        screen.value = "favorites"
        compose.waitFor { shows("商品 1") }
        // Only one of the 21 listings is a favorite, so its price appears once.
        assertEquals(1, compose.onAllNodesWithText("R$ 10").fetchSemanticsNodes().size)
        // A shop product opens in the shop's detail screen.
        compose.onNodeWithText("收藏的茶叶").performClick()
        assertEquals("shopproduct" to tea.id, opened.last())
        screen.value = "comments"
        compose.waitFor { shows("我的评论内容") }
        // Each comment row names the post it was made on.
        compose.onNodeWithText("评论于：帖子").assertExists()
    }

    @Test fun viewHistoryListsWhatWasViewed() {
        // Clears the local history first so that records from other tests don't show.
        ViewHistoryStore.clear(app)
        ViewHistoryStore.record(app, "product", 7, "看过的锅", null, "R$ 50")
        var opened: Pair<String, Int>? = null
        compose.setContent { LorveroTheme { ViewHistoryScreen({}) { t, id -> opened = t to id } } }
        compose.onNodeWithText("看过的锅").performClick()
        // The opened pair is the type and id given to record.
        assertEquals("product" to 7, opened)
        compose.onNodeWithText("清空").performClick()
        // Clearing empties the local store, after which the empty message shows.
        compose.waitFor { shows("还没有浏览记录") }
    }

    @Test fun theBoundEmailChangesWithACodeFromTheNewAddress() {
        Backend.signIn()
        val newMail = "new${server.nextId()}@example.com"
        compose.setContent { LorveroTheme { AccountSecurityScreen({}, {}) } }
        compose.onNodeWithText("邮箱绑定").performClick()
        // On this form, field 0 is the new address, 1 the code and 2 the current password.
        field(0).performTextInput(newMail)
        compose.onNodeWithText("发送验证码").performClick()
        compose.waitFor { shows("验证码已发送到新邮箱") }
        // The code goes to the new address, so lastCode reads it from the mail sent there.
        field(1).performTextInput(lastCode(newMail))
        field(2).performTextInput("wrong-password")
        compose.onNodeWithText("确认更换").performClick()
        compose.waitFor { shows("密码错误") }
        // A wrong password spends no code: the same code goes through with the right one.
        field(2).performTextReplacement("secret1")
        compose.onNodeWithText("确认更换").performClick()
        compose.waitFor { Graph.auth.user.value?.email == newMail }
        // Both the signed-in user and the stub's record carry the new address.
        assertEquals(newMail, server.auth.users[me()]!!.email)
    }

    @Test fun changingThePasswordLogsOut() {
        // signIn returns the account's email, used to find its codes in the outbox.
        val mail = Backend.signIn()
        var loggedOut = false
        compose.setContent { LorveroTheme { AccountSecurityScreen({}, { loggedOut = true }) } }
        compose.onNodeWithText("侨聚通密码").performClick()
        compose.onNodeWithText("发送验证码").performClick()
        compose.waitFor { server.outbox.any { it.first == mail } }
        // Here the fields are the code, the new password and its confirmation.
        field(0).performTextInput(lastCode(mail))
        field(1).performTextInput("newpass1")
        field(2).performTextInput("newpass1")
        compose.onNodeWithText("确认修改").performClick()
        compose.waitFor { shows("重新登录") }
        compose.onNodeWithText("重新登录").performClick()
        compose.waitFor { loggedOut }
        assertNull(Graph.auth.user.value)
        // The stub stores the password as given, so it is compared directly.
        assertEquals("newpass1", server.auth.byEmail(mail)!!.password)
    }

    @Test fun devicesAreListedAndAnotherOneIsRevoked() {
        val mail = Backend.signIn()
        // The same account signs in on a second device.
        val other = OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "/api/auth/app-login.php")
            .post(JSONObject().put("email", mail).put("password", "secret1").put("device_id", "tablet-2")
                .put("device_model", "Other Tablet").toString().toRequestBody("application/json".toMediaType())).build())
            .execute().use { JSONObject(it.body!!.string()).getString("access_token") }
        compose.setContent { LorveroTheme { AccountSecurityScreen({}, {}) } }
        compose.onNodeWithText("登录设备管理").performScrollTo().performClick()
        // The list must show both the other device and this one, marked as the current device.
        compose.waitFor { shows("Other Tablet") && shows("本机") }
        // The second remove button belongs to the other device's row; it opens a confirmation
        // naming that device.
        compose.onAllNodesWithText("移除")[1].performClick()
        compose.onNodeWithText("移除「Other Tablet」？").assertExists()
        // With the dialog open, the last remove node is its confirm button.
        compose.onAllNodesWithText("移除").fetchSemanticsNodes().size.let { n -> compose.onAllNodesWithText("移除")[n - 1].performClick() }
        compose.waitFor { !shows("Other Tablet") }
        // The other device's token no longer maps to a user, while this device stays signed in.
        assertNull(server.auth.userForToken(other))
        assertTrue(Graph.auth.user.value != null)
    }

    @Test fun deletingTheAccountLogsOut() {
        val mail = Backend.signIn()
        var loggedOut = false
        compose.setContent { LorveroTheme { AccountSecurityScreen({}, { loggedOut = true }) } }
        compose.onNodeWithText("删除账户").performScrollTo().performClick()
        compose.onNodeWithText("发送验证码").performClick()
        compose.waitFor { server.outbox.any { it.first == mail } }
        field(0).performTextInput(lastCode(mail))
        // The single toggleable node on the form is ticked before deleting.
        compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        compose.onNodeWithText("永久删除账户").performClick()
        // A second prompt asks for confirmation, then a success dialog appears whose button runs
        // the logout callback.
        compose.onNodeWithText("删除").performClick()
        compose.waitFor { shows("账户已删除") }
        compose.onNodeWithText("好的").performClick()
        compose.waitFor { loggedOut }
        assertNull(Graph.auth.user.value)
        // The account is gone from the stub, not just logged out.
        assertNull(server.auth.byEmail(mail))
    }

    @Test fun identityIsSubmittedAndPendingAndAFailedUploadFails() = runBlocking {
        Backend.signIn()
        val png = File(app.cacheDir, "id.png").apply {
            // A 30×20 bitmap is compressed to PNG, so the upload carries a valid image file.
            outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val video = File(app.cacheDir, "selfie.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val docType = mutableStateOf("passport")
        // submitIdentityVerify returns a Result; success means the stub accepted the submission.
        assertTrue(submitIdentityVerify(app, Uri.fromFile(png), Uri.fromFile(video), docType).isSuccess)
        // The stub records the submission as pending, with no second value.
        assertEquals("pending" to null, server.profile.identity[me()])
        // A second submission is refused while the first is reviewed: the result is a failure.
        val again = submitIdentityVerify(app, Uri.fromFile(png), Uri.fromFile(video), docType)
        assertEquals("已在审核中", again.exceptionOrNull()?.message)
    }

    @Test fun aBlockedUserIsUnblocked() {
        Backend.signIn()
        val other = server.auth.createUser("b${server.nextId()}@example.com", "secret1", "被拉黑的人")
        // Blocks the user through the shared helper, so the list has one entry to show.
        runBlocking { ugcToggleBlock(other.id) }
        compose.setContent { LorveroTheme { BlockedListScreen {} } }
        compose.waitFor { shows("被拉黑的人") }
        compose.onNodeWithText("解除").performClick()
        compose.waitFor { shows("黑名单为空") }
        // Unblocking empties the list, and the stub's block set for this user is empty or absent.
        assertTrue(server.home.blocks[me()].isNullOrEmpty())
    }

    @Test fun growthPointsLoad() {
        Backend.signIn()
        listing("一条信息")
        compose.setContent { LorveroTheme { GrowthScreen {} } }
        // One seeded listing shows as +2, with the breakdown 1 × 2.
        compose.waitFor { shows("+2") }
        compose.onNodeWithText("1 × 2").assertExists()
    }

    @Test fun theMenuOpensTheMerchantEntryAndShowsTheAppVersion() {
        Backend.signIn()
        var opened = false
        compose.setContent { LorveroTheme { MenuPageScreen(onBack = {}, onOpenMerchant = { opened = true }) } }
        // The version label is shown as a fixed string.
        compose.onNodeWithText("LORVERO v1.0").assertExists()
        compose.onNodeWithText("商家入驻").performClick()
        assertTrue(opened)
    }

    @Test fun anApprovedMerchantReopensTheHiddenShopInSettings() {
        val mail = "m${server.nextId()}@example.com"
        // The account is approved as a merchant in the stub before logging in.
        server.auth.createUser(mail, "secret1").merchantStatus = "approved"
        runBlocking { Graph.auth.login(mail, "secret1") }
        // The shop is hidden directly in the stub after login, so the switch should load as off.
        server.shop.hiddenShops += me()
        compose.setContent { LorveroTheme { SettingsScreen({}, {}, {}, {}) } }
        val switch = compose.onNode(isToggleable())
        // The switch state arrives asynchronously; assertIsOff throws until then, so runCatching
        // makes it something to poll.
        compose.waitFor { runCatching { switch.assertIsOff() }.isSuccess }
        switch.performClick()
        // Turning the switch on shows the shop again and removes the user from the stub's hidden
        // list.
        compose.waitFor { shows("店铺已显示") }
        switch.assertIsOn()
        assertFalse(me() in server.shop.hiddenShops)
    }
}
