/*
 * Robolectric tests that start MainActivity the way the launcher does, optionally with a push or
 * share intent, and drive the UI through Compose semantics against the stub server in Backend.
 * Each test starts logged out and finds nodes by their visible text. Because server calls finish
 * asynchronously, tests wait up to 30 seconds for text to appear or disappear. Login, registration
 * and password reset read their email codes from the server's outbox. Other tests set stores such
 * as PushRouteStore or server fields and check that the UI reacts.
 */
package com.lorvero.lorvero

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lorvero.lorvero.core.AppUpdateStore
import com.lorvero.lorvero.core.PushRouteStore
import com.lorvero.lorvero.core.ShareRouteStore
import com.lorvero.lorvero.ui.common.NotifyPromptStage
import com.lorvero.lorvero.ui.common.NotifyPromptStore
import com.lorvero.stubs.CircleRoutes
import com.lorvero.stubs.ShopRoutes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as started by its launcher: MainActivity → AppRoot → NavHost, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class AppStartTest {
    /**
     * Touching Backend.server once before the class starts the shared stub server that every test
     * here talks to.
     */
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    /**
     * An empty rule: there is no setContent, so the UI comes from the activities that launch()
     * creates.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Logs out before each test so a login from one test does not leak into the next.
     */
    @Before fun fresh() = Backend.loggedOut()

    private val server get() = Backend.server

    /**
     * setup() takes the activity through create, start and resume. The controller is returned so a
     * test can stop and destroy it, or get() the activity.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Does not throw when nothing matches, so it can be polled inside waitUntil; it matches exact
     * text only.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Throws a timeout after 30 seconds if the text never shows.
     */
    private fun waitFor(text: String) = compose.waitUntil(30_000) { shows(text) }
    /**
     * Matches an editable node whose own text is the hint, or whose descendant shows it, because
     * the placeholder may sit in a child node.
     */
    private fun field(hint: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and (hasText(hint) or hasAnyDescendant(hasText(hint))))
    /**
     * Takes the newest mail sent to that address, where outbox pairs are (address, body), and
     * returns the first six-digit run. For example, a body containing "482913" yields "482913". It
     * fails with !! if there is none.
     */
    private fun code(mail: String) = Regex("\\d{6}").find(server.outbox.last { it.first == mail }.second)!!.value

    /** Opens the login screen from the "我的" tab, as a logged-out user does. */
    private fun openLogin() {
        // Logged out, the 我的 tab shows the login entry.
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("登录 / 注册").performClick()
        waitFor("请输入邮箱")
    }

    @Test fun startsOnTabsLoggedOutAndWithStoredLogin() {
        val first = launch()
        waitFor("首页")
        // Logged out, the tabs show; login opens on demand and closes back to them.
        assertFalse(shows("请输入邮箱"))
        openLogin()
        compose.onNode(hasContentDescription("关闭")).performClick()
        waitFor("首页")
        // The first activity is destroyed before the second launch, so only one is alive.
        first.pause().stop().destroy()

        val mail = Backend.signIn()
        // Re-initialising Graph makes the stored login from signIn be read as on a fresh app
        // start.
        Graph.init(Graph.appContext) // a new start reads the stored login back
        launch()
        compose.onNodeWithText("我的").performClick()
        // The expected nickname is the address part before '@'.
        waitFor(mail.substringBefore('@')) // the profile tab shows the nickname
    }

    @Test fun logInThroughLoginScreen() {
        // nextId keeps the address unique, so it cannot clash with users made by other tests.
        val mail = "u${server.nextId()}@example.com"
        server.auth.createUser(mail, "secret1")
        launch()
        openLogin()
        // The email and password fields are told apart only by order: first and second editable
        // node.
        val email = compose.onAllNodes(hasSetTextAction())[0]
        val password = compose.onAllNodes(hasSetTextAction())[1]
        email.performTextInput(mail)
        password.performTextInput("nope")
        // The agreement unchecked: the button stays off, so no request goes out.
        compose.onNodeWithText("登 录").assertIsNotEnabled()
        // Ticking the agreement enables the login button.
        compose.onNodeWithText("我已阅读并同意").performClick()
        compose.onNodeWithText("登 录").performClick()
        // The wrong password reaches the server and is refused without logging in.
        waitFor("邮箱或密码错误")
        assertFalse(Graph.auth.isLoggedIn)
        // An email without "@" is refused the same way.
        email.performTextReplacement(mail.replace("@", ""))
        compose.onNodeWithText("登 录").assertIsNotEnabled()

        email.performTextReplacement(mail)
        password.performTextReplacement("secret1")
        compose.onNodeWithText("登 录").performClick()
        // Success closes login and returns to the tabs.
        waitFor("首页")
        assertEquals(mail, Graph.auth.user.value?.email)
    }

    @Test fun registerThenResetPassword() {
        launch()
        openLogin()
        compose.onNodeWithText("注册账户").performClick()
        val mail = "u${server.nextId()}@example.com"
        field("昵称").performTextInput("小王")
        field("请输入邮箱").performTextInput(mail)
        compose.onNodeWithText("发送验证码").performClick()
        // The code arrives by mail, so the wait is on the server's outbox, not on the UI.
        compose.waitUntil(30_000) { server.outbox.any { it.first == mail } }
        field("邮箱验证码").performTextInput(code(mail))
        field("密码（至少 6 位）").performTextInput("secret1")
        compose.onNodeWithText("注 册").performClick()
        waitFor("首页")
        assertEquals("小王", Graph.auth.user.value?.nickname)

        // Logs out through the API rather than the UI; runBlocking is needed because logout
        // suspends.
        runBlocking { Graph.auth.logout() }
        openLogin()
        compose.onNodeWithText("忘记密码").performClick()
        field("请输入注册邮箱").performTextInput(mail)
        compose.onNodeWithText("发送验证码").performClick()
        // The reset mail is the second to this address, and code() reads the newest one, so it
        // gets the reset code, not the registration code.
        compose.waitUntil(30_000) { server.outbox.count { it.first == mail } == 2 }
        field("邮箱验证码").performTextInput(code(mail))
        field("新密码（至少 6 位）").performTextInput("secret2")
        field("确认新密码").performTextInput("secret2")
        compose.onNodeWithText("重置密码").performClick()
        waitFor("密码已重置")
        compose.onNodeWithText("返回登录").performClick()
        // Back on the login screen with the email filled in; the new password works.
        waitFor(mail)
        field("请输入密码").performTextInput("secret2")
        compose.onNodeWithText("我已阅读并同意").performClick()
        compose.onNodeWithText("登 录").performClick()
        waitFor("首页")
        assertTrue(Graph.auth.isLoggedIn)
    }

    /** Launched by a tapped push of [type] while logged out: login shows first, then a new account logs in there. */
    private fun pushTapThenLogIn(type: String) = launch(Intent(Intent.ACTION_MAIN).putExtra("push_type", type).putExtra("push_article_id", "0")).also {
        // The account is created after launch, while the login screen is coming up; it exists
        // before the credentials are submitted.
        val mail = "u${server.nextId()}@example.com"
        server.auth.createUser(mail, "secret1")
        // Logged out: the push asks for login first and stays pending.
        waitFor("请输入邮箱")
        // The push type is still held in the store while login shows.
        assertEquals(type, PushRouteStore.pendingType.value)
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(mail)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("secret1")
        compose.onNodeWithText("我已阅读并同意").performClick()
        compose.onNodeWithText("登 录").performClick()
    }

    @Test fun pushTapWaitsForLoginThenRoutes() {
        pushTapThenLogIn("news_article")
        // After login it is consumed and the news page opens over the tabs.
        compose.waitUntil(30_000) { PushRouteStore.pendingType.value == null && !shows("请输入邮箱") }
        // 侨友圈 no longer showing means a page now covers the tab bar.
        compose.waitUntil(30_000) { !shows("侨友圈") }
    }

    @Test fun chatPushShowsTheMessagesTabOfTheOneHomeAfterLogin() {
        // get() returns the launched activity so back can be pressed on it below.
        val activity = pushTapThenLogIn("chat_message").get()
        compose.waitUntil(30_000) { shows("私信") && PushRouteStore.pendingType.value == null }
        // One Home on the stack: back leaves the app instead of showing a second one.
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        // A single back press finishes the activity, so no second Home is left underneath.
        assertTrue(activity.isFinishing)
    }

    @Test fun theSelectedTabSurvivesAPageOpenedOverTheTabs() {
        Backend.signIn()
        val activity = launch().get()
        compose.onNodeWithText("我的").performClick()
        // The invite entry is scrolled into view before clicking, since it may sit below the fold
        // at 800 dp height.
        compose.onNodeWithText("邀请有奖").performScrollTo().performClick()
        // The 我的 tab's text disappearing means the invite page now covers the tabs.
        compose.waitUntil(30_000) { !shows("邀请朋友加入,活跃就有奖励") }
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        // After back, the same 我的 tab text returns rather than the default 首页 tab.
        compose.waitUntil(30_000) { shows("邀请朋友加入,活跃就有奖励") }
    }

    @Test fun sharedFileIsStagedAndHandedToTheChat() {
        Backend.signIn()
        val ctx = Graph.appContext
        // The source file is written into app storage and shared by a file URI, as an ACTION_SEND
        // intent carries it.
        val source = java.io.File(ctx.filesDir, "note.txt").apply { writeText("olá") }
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(source))
        launch(share)
        // The staged copy is read right after launch with no wait, so staging has to be finished
        // by the end of setup().
        val staged = java.io.File(ctx.cacheDir, "tchat-share-shared.txt")
        assertEquals("olá", staged.readText())
        // share_upload hands the file on to the chat, which takes it from the store.
        compose.waitUntil(30_000) { ShareRouteStore.pendingFile.value == null }
        assertFalse(shows("侨友圈"))
    }

    @Test fun updateGateShowsSoftAndForceDialogs() {
        val auth = server.auth
        try {
            // A latest version of 1_000_000 is set above the app's own version, so the soft-update
            // dialog appears.
            auth.latestVersion = 1_000_000; auth.updateLevel = "soft"
            val first = launch()
            waitFor("发现新版本")
            compose.onNodeWithText("稍后再说").performClick()
            compose.waitUntil(30_000) { !shows("发现新版本") }
            first.pause().stop().destroy()

            auth.updateLevel = "force"
            launch()
            // Force level: the dialog shows, and below it there is no 稍后再说 button to dismiss it.
            waitFor("版本过旧")
            assertFalse(shows("稍后再说"))
        } finally {
            // The finally block resets the server, clears the soft dismissal and re-runs the
            // check, so later tests start without an update dialog.
            auth.latestVersion = 0; auth.updateLevel = "none"
            AppUpdateStore.dismissSoft()
            runBlocking { AppUpdateStore.check(Graph.appContext, Graph.api) }
        }
    }

    @Test fun notificationPromptAsksAfterLoginAndLaterClosesIt() {
        Backend.signIn()
        launch()
        // After a stored login, the app asks for notifications on start.
        waitFor("去开启通知")
        compose.onNodeWithText("暂不开启").performClick()
        compose.waitUntil(30_000) { !shows("去开启通知") }
        // Declining is recorded for the AFTER_LOGIN stage.
        assertTrue(NotifyPromptStore.hasUsed(Graph.appContext, NotifyPromptStage.AFTER_LOGIN))
    }

    @Test fun homeNewsEntryOpensTheNewsFeed() {
        // This runs logged out: the home news entry shows without login.
        launch()
        waitFor("每日资讯")
        compose.onNodeWithText("每日资讯").performClick()
        waitFor("爆料有赏")
        // 侨友圈 gone means the news feed covers the tabs.
        assertFalse(shows("侨友圈"))
    }

    @Test fun userPageFromTheCircleShowsTheShopByCategoryAndTheUsersNews() {
        // The user is made an approved merchant with a shop name. Below, it gets a circle moment,
        // a news article, a shop category and a product in that category.
        val owner = server.auth.createUser("u${server.nextId()}@example.com", "secret1", "茶商老王")
            .apply { merchantStatus = "approved"; merchantName = "老王茶庄" }
        server.circle.moments += CircleRoutes.Moment(server.nextId(), owner.id, "新茶到了", "none", "public", null, null, null)
        server.news.addArticle("老王谈茶市", "今年的新茶上市了。", server.news.categories.first(), publisherId = owner.id)
        val green = ShopRoutes.Category(server.nextId(), owner.id, "绿茶").also { server.shop.categories[it.id] = it }
        ShopRoutes.Product(server.nextId(), owner.id).apply { nameZh = "龙井"; price = 30.0; categoryId = green.id }
            .also { server.shop.products[it.id] = it }
        launch()
        compose.onNodeWithText("侨友圈").performClick()
        waitFor("新茶到了")
        // Several nodes may show the nickname; the first is tapped to open the user page.
        compose.onAllNodes(hasText("茶商老王"))[0].performClick()
        // The user's news gives a 资讯 tab; the shop's categories give the category browser.
        waitFor("资讯")
        compose.onNodeWithText("资讯").performClick()
        waitFor("老王谈茶市")
        compose.onNodeWithText("商品").performClick()
        waitFor("绿茶")
        waitFor("龙井")
        compose.onNodeWithText("龙井").performClick()
        // Tapping the product opens its page, which shows the 在线聊 text.
        waitFor("在线聊")
    }
}
