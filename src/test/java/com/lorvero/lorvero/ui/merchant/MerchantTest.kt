/*
 * Robolectric tests for becoming a merchant and running a shop against the backend's merchants
 * stub. The applied and approvedMerchant helpers sign in a fresh user, submit an application
 * through MerchantApi and, for approvedMerchant, have the stub approve it at once. After that,
 * me() and token() refer to whoever Graph.auth holds at the moment, which changes whenever a test
 * signs in or logs in as someone else. Screens are rendered inside LorveroTheme and checked with
 * shows, a substring text match, while results are read straight from the stub's maps keyed by
 * user id. reviewDelayMs is stub state shared by every test, so each test that changes it relies
 * on the @After step to put it back.
 */
package com.lorvero.lorvero.ui.merchant

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.waitFor
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.messages.ChatService
import com.lorvero.lorvero.ui.theme.LorveroTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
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

/**
 * Native graphics lets photo() create and compress a real bitmap into PNG bytes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MerchantTest {
    companion object {
        /**
         * Forces the backend to exist before any test in this class runs.
         */
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    /**
     * Every test starts logged out; the helpers below sign in as needed.
     */
    @Before fun fresh() = Backend.loggedOut()

    /** The stand-in review desk's delay, as the stub starts with it. */
    @After fun deskAsAtStart() { merchants.reviewDelayMs = 5_000L }

    /**
     * A getter, so each access reads the current Backend.server.
     */
    private val merchants get() = Backend.server.merchants
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Substring match over the merged tree; true if at least one node contains the text.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * The !! fails the test at once if nobody is signed in.
     */
    private fun token() = runBlocking { Graph.auth.validAccessToken()!! }
    /**
     * The id of the account Graph.auth holds right now, which changes after another sign-in or
     * login.
     */
    private fun me() = Graph.auth.user.value!!.id

    /** Signs in a new user and applies through MerchantApi. */
    private fun applied(name: String = "老王茶庄"): String {
        // The mail is returned so a test can log back in later with the fixed password "secret1".
        val mail = Backend.signIn()
        runBlocking {
            // Only the company, contact and phone fields are filled; the two nulls and the empty
            // list leave the optional parts out.
            MerchantApi.apply(context, MerchantApplyForm(companyName = name, contactName = "王", contactPhone = "11999990000"), null, null, emptyList(), token())
        }
        return mail
    }

    /** Applies and has the review desk approve it at once. */
    private fun approvedMerchant(name: String = "老王茶庄"): String = applied(name).also { merchants.approve(me()) }

    /**
     * Writes a 64×48 PNG into the cache dir and returns a file Uri, as a picker would.
     */
    private fun photo(name: String): Uri {
        val f = File(context.cacheDir, name)
        f.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    @Test fun applyAsAMerchantAndSeeThePendingStatus() {
        // A one-hour delay keeps the application pending for the whole test.
        merchants.reviewDelayMs = 3_600_000L
        Backend.signIn()
        compose.setContent { LorveroTheme { MerchantEntryScreen(onBack = {}) } }
        // Waits for the submit button and for one of the form's category options.
        compose.waitFor { shows("提交申请") && shows("华人餐厅") }
        // Without the required fields nothing is sent.
        compose.onNodeWithText("提交申请").performScrollTo().performClick()
        compose.waitFor { shows("请填写店铺名称") }
        compose.onNodeWithText("店铺名称").performTextInput("老王茶庄")
        compose.onNodeWithText("联系人").performTextInput("王")
        compose.onNodeWithText("联系电话").performTextInput("11999990000")
        compose.onNodeWithText("提交申请").performScrollTo().performClick()
        compose.waitFor { shows("入驻审核中") }
        // The local user object must already carry the pending status.
        assertEquals("pending", Graph.auth.user.value!!.merchant_status)
        // The stub keeps each application's JSON under the applicant's user id.
        assertEquals("老王茶庄", merchants.applications[me()]!!.optString("company_name"))
    }

    @Test fun theStandInDeskApprovesAndTheAcknowledgementShowsOnce() {
        // No delay, so the stub approves right after the application arrives.
        merchants.reviewDelayMs = 0L
        applied()
        // The desk's approval ends with the shop profile.
        compose.waitFor { merchants.profiles.containsKey(me()) }
        val round = mutableStateOf(0)
        // key(round.value) makes a bump of round dispose the screen and build it again, as if it
        // were reopened.
        compose.setContent { LorveroTheme { androidx.compose.runtime.key(round.value) { MerchantEntryScreen(onBack = {}) } } }
        compose.waitFor { shows("商家入驻已通过") }
        // Dismisses the approval prompt; the next wait checks that it is gone.
        compose.onNodeWithText("保留").performClick()
        compose.waitFor { !shows("商家入驻已通过") }
        assertEquals("approved", Graph.auth.user.value!!.merchant_status)
        // The account now goes by the shop's name everywhere, not only on this device.
        assertEquals("老王茶庄", Backend.server.auth.users[me()]!!.nickname)
        // Opened again, the screen shows the shop without the prompt.
        round.value++
        compose.waitFor { shows("进入商家模式") }
        assertFalse(shows("商家入驻已通过"))
        // The server must no longer require the acknowledgement, so the prompt cannot come back on
        // any device.
        assertFalse(runBlocking { MerchantApi.status(token()) }.ackRequired)
    }

    @Test fun switchBuyerAndSellerMode() {
        approvedMerchant()
        // init loads the stored mode; a fresh merchant starts in buyer mode.
        MerchantModeStore.init(context)
        assertFalse(MerchantModeStore.on.value)
        compose.setContent { LorveroTheme { MerchantEntryScreen(onBack = {}) } }
        compose.waitFor { shows("进入商家模式") }
        // The approval prompt is shown first and has to be dismissed before the mode button can be
        // reached.
        compose.onNodeWithText("保留").performClick()
        compose.onNodeWithText("进入商家模式").performClick()
        assertTrue(MerchantModeStore.on.value)
        // The choice is remembered across starts.
        MerchantModeStore.init(context)
        assertTrue(MerchantModeStore.on.value)
        MerchantModeStore.set(context, false)
        MerchantModeStore.init(context)
        assertFalse(MerchantModeStore.on.value)
    }

    @Test fun theSeededShopsProfileIsMadeFromItsAccount() = runBlocking {
        // A seeded account, so no sign-in helper is needed; the block's last assertion is the
        // test's result.
        Graph.auth.login("seller.zhang@lorvero.test", "secret1")
        val p = MerchantShopApi.profile(token())
        // The profile's shop name and contact mail are built from the seeded account.
        assertEquals("张记二手" to "seller.zhang@lorvero.test", p.companyName to p.contactEmail)
    }

    @Test fun editAndSaveTheShopProfile() {
        approvedMerchant()
        var closed = false
        // onDismiss runs after a successful save, and the test waits for it.
        compose.setContent { LorveroTheme { ShopProfileEditScreen(onDismiss = { closed = true }) } }
        compose.waitFor { shows("老王茶庄") }
        // performTextReplacement targets the field whose current text is the shop name.
        compose.onNodeWithText("老王茶庄").performTextReplacement("王记茶庄")
        compose.onNodeWithText("11999990000").performTextReplacement("11888880000")
        compose.onNodeWithText("保存").performClick()
        compose.waitFor { closed }
        val p = merchants.profiles[me()]!!
        assertEquals("王记茶庄", p.optString("company_name"))
        assertEquals("11888880000", p.optString("contact_phone"))
        // The local user's merchant_name must follow the saved name.
        assertEquals("王记茶庄", Graph.auth.user.value!!.merchant_name)
    }

    @Test fun editBusinessHoursSortsSlotsAsTheComparatorsSay() {
        approvedMerchant()
        // Monday's two slots overlap and are out of order, the holidays are listed later one
        // first, and the special holiday's slots are unsorted and include an end past midnight.
        val initial = BusinessHours(
            BusinessHours.empty.week + ("mon" to listOf(listOf("14:00", "18:00"), listOf("09:00", "15:00"))),
            listOf(BusinessHours.Holiday("2026-12-31", "2026-12-31", "closed", emptyList(), ""),
                BusinessHours.Holiday("2026-12-24", "2026-12-25", "special", listOf(listOf("19:00", "26:00"), listOf("10:00", "12:00")), "平安夜")),
        )
        var saved: BusinessHours? = null
        compose.setContent { LorveroTheme { BusinessHoursEditorScreen(initial, onSave = { saved = it }, onDismiss = {}) } }
        // The over-midnight end "26:00" is shown as the next day's 02:00, which proves the editor
        // has rendered.
        compose.waitFor { shows("次日02:00") }
        compose.onNodeWithText("保存").performClick()
        val h = saved!!
        // Overlapping slots stay, ordered by their start; holidays by their first day.
        assertEquals(listOf(listOf("09:00", "15:00"), listOf("14:00", "18:00")), h.slots("mon"))
        assertEquals(listOf("2026-12-24", "2026-12-31"), h.holidays.map { it.from })
        // The special holiday's own slots are sorted too, so 10:00–12:00 comes first.
        assertEquals(listOf("10:00", "12:00"), h.holidays[0].slots[0])
        runBlocking {
            val p = MerchantShopApi.profile(token())
            // A round trip through the API must give back a value equal to what the editor saved.
            MerchantShopApi.updateProfile(context, p.copy(hours = h), null, token())
            assertEquals(h, MerchantShopApi.profile(token()).hours)
        }
    }

    @Test fun submitACertificate() {
        approvedMerchant()
        val extract = mutableStateOf<CertExtract?>(null)
        // These holders play the screen's form state; the type starts as "br".
        val type = mutableStateOf("br"); val name = mutableStateOf(""); val no = mutableStateOf(""); val legal = mutableStateOf("")
        val error = mutableStateOf<String?>(null); val busy = mutableStateOf(true)
        // The last argument is a fresh holder the test does not read afterwards.
        runBlocking { extractCertificate(busy, context, photo("license.png"), extract, type, name, no, legal, error, mutableStateOf(null)) }
        // The photo is read as the shop's licence and fills the form.
        assertEquals(listOf("老王茶庄", "王"), listOf(name.value, legal.value))
        // The extracted number must have the formatted CNPJ shape with branch 0001 and two check
        // digits.
        assertTrue(no.value.matches(Regex("""\d{2}\.\d{3}\.\d{3}/0001-\d{2}""")))
        // The uploaded photo's URL is reused for both submissions.
        val url = extract.value!!.photoUrl
        name.value = "Lao Wang Cha LTDA"
        // Twelve digits only, so the next submission must be refused.
        no.value = "12.345.678/0001"
        var submitted = false
        runBlocking { submitCertificate(busy, url, type, no, name, legal, { submitted = true }, error) }
        // A CNPJ needs 14 digits.
        assertFalse(submitted)
        assertEquals("CNPJ 应为 14 位数字", error.value)
        // Fourteen digits, which passes the check.
        no.value = "12.345.678/0001-90"
        runBlocking { submitCertificate(busy, url, type, no, name, legal, { submitted = true }, error) }
        assertTrue(submitted)
        val status = runBlocking { MerchantShopApi.certStatus(token()) }
        assertEquals("12.345.678/0001-90", status.pending!!.licenseNo)
        // After this one submission the stub reports two submissions left.
        assertEquals(2, status.submitsLeft)
    }

    @Test fun teamInviteJoinAndRemove() {
        // The owner's mail is kept so the test can log back in as the owner.
        val owner = approvedMerchant()
        // What the approval acknowledgement records on the device.
        runBlocking { Graph.auth.applyMerchantUpdate("approved", "老王茶庄") }
        compose.setContent { LorveroTheme { TeamScreens() } }
        // "成员 0/10" means the team has no members yet, out of ten places.
        compose.waitFor { shows("生成邀请码") && shows("成员 0/10") }
        compose.onNodeWithText("生成邀请码").performClick()
        compose.waitFor { shows("邀请码：") }
        // Exactly one node may hold the code; its text parts are joined and the label prefix is
        // removed.
        val code = compose.onAllNodesWithText("邀请码：", substring = true).fetchSemanticsNodes().single()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString("").removePrefix("邀请码：")
        // A new account signs in; its id changes the key and it is not approved, so the join
        // screen appears.
        Backend.signIn()
        compose.waitFor { shows("查看邀请") }
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("查看邀请").performClick()
        compose.waitFor { shows("「老王茶庄」邀请你加入") }
        compose.onNodeWithText("确认加入").performClick()
        compose.waitFor { shows("已加入「老王茶庄」") }
        val staffId = me()
        // Logging back in as the owner switches TeamScreens back to the team screen.
        runBlocking { Graph.auth.login(owner, "secret1") }
        compose.waitFor { shows("成员 1/10") }
        // The first click brings up a second node with the same label; index 1 then picks that one
        // to confirm.
        compose.onNodeWithText("移除").performClick()
        compose.onAllNodesWithText("移除")[1].performClick()
        compose.waitFor { shows("成员 0/10") }
        // The owner's staff list in the stub must be empty again.
        assertTrue(merchants.staff[me()].orEmpty().isEmpty())
        // Shows that me() is the owner again, not the staff member.
        assertFalse(staffId == me())
    }

    /** The owner sees the team screen, anyone else the join screen. */
    @androidx.compose.runtime.Composable
    private fun TeamScreens() {
        // Collected as state, so the screen recomposes whenever the account changes.
        val u = Graph.auth.user.collectAsState().value
        // Keying on the user id rebuilds the chosen screen from scratch after each account switch.
        androidx.compose.runtime.key(u?.id) {
            if (u?.merchant_status == "approved") MerchantTeamScreen(onDismiss = {}) else TeamJoinScreen(onBack = {})
        }
    }

    @Test fun listInquiriesAndOpenAChat() {
        approvedMerchant()
        val shopId = me()
        Backend.signIn()
        runBlocking {
            // A conversation opened with a product source, which makes it an inquiry for the shop.
            val conv = ChatService.getOrCreateConversation(shopId, "老王茶庄", null, token(), "product", "1")
            ChatService.sendText(conv.id, "有货吗？", token())
        }
        // The customer's nickname is the text the inquiry row shows.
        val customer = Graph.auth.user.value!!.nickname
        // A private chat without a source is not an inquiry.
        Backend.signIn()
        runBlocking { ChatService.getOrCreateConversation(shopId, "老王茶庄", null, token()) }
        // The owner's mail comes from the stub by shop id, since applied's return value was not
        // kept.
        val ownerMail = Backend.server.auth.users[shopId]!!.email
        runBlocking { Graph.auth.login(ownerMail, "secret1") }
        compose.setContent { LorveroTheme { MerchantInquiriesScreen(onDismiss = {}) } }
        compose.waitFor { shows(customer) }
        // Only one row may show the message, so the sourceless chat adds nothing.
        assertEquals(1, compose.onAllNodes(hasText("有货吗？", substring = true)).fetchSemanticsNodes().size)
        compose.onNodeWithText(customer).performClick()
        // After opening, either the message shows a second time in the room or the room's send
        // button appears.
        compose.waitFor { compose.onAllNodes(hasText("有货吗？")).fetchSemanticsNodes().size >= 2 || shows("发送") }
    }
}
