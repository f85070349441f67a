/*
 * Opens DetailScreen for listings kept by the server and checks what loading does. Loading raises
 * the server's view count and adds a local history entry. A wrong type fails to load, and a
 * pending post loads only for its owner. Reports go out through the overflow menu, and the image
 * viewer opens and closes. Navigation callbacks are no-ops, so only what the screen itself renders
 * is checked.
 */
package com.lorvero.lorvero.ui.detail

import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.waitFor
import com.lorvero.lorvero.ui.profile.ViewHistoryStore
import com.lorvero.lorvero.ui.publish.PublishApi
import com.lorvero.lorvero.ui.theme.LorveroTheme
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    @Before fun fresh() = Backend.loggedOut()

    private val home get() = Backend.server.home
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun open(type: String, id: Int) = compose.setContent { LorveroTheme { DetailScreen(type, id, {}, { _, _ -> }) } }

    @Test fun detailShowsTheItemAndRecordsTheView() {
        val item = home.listings.first { it.type == "demand" }
        val views = item.views
        open(item.type, item.id)
        compose.waitFor("shows(item.title)") { shows(item.title) }
        // The description lies below the first screenful, so the first scrollable list is scrolled
        // to it. performScrollToNode fails if no such node exists, which makes it an assertion.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(item.description))
        compose.onNodeWithText("面议").assertExists()
        // Loading the screen alone raises the server item's view counter by exactly one.
        assertEquals(views + 1, item.views)
        val history = ViewHistoryStore.all(ApplicationProvider.getApplicationContext())
        // The newest history entry comes first, keyed as type and id joined by a dash, for example
        // "demand-12".
        assertEquals("${item.type}-${item.id}", history.first().optString("key"))
    }

    @Test fun anItemOfAnotherTypeIsNotFound() {
        // A demand id asked for as a product finds nothing.
        open("product", home.listings.first { it.type == "demand" }.id)
        compose.waitFor("shows(\"加载失败，请重试\")") { shows("加载失败，请重试") }
    }

    @Test fun anOwnPendingPostOpensForItsOwnerOnlyWithItsFieldsLabelled() {
        Backend.signIn()
        val body = JSONObject("""{"scene":"job","direction":"offer","title":"诚聘会计","duration":30,"position":"会计","job_type":"full_time","estado":"SP"}""")
        // Publishes as the signed-in user and gets back the new id and its status. A fresh post is
        // held as pending.
        val (id, status) = runBlocking { PublishApi.create("/api/v1/app-classified.php", body, "classified_id", Graph.auth.validAccessToken()!!) }
        assertEquals("pending", status)
        val viewer = mutableStateOf("owner")
        // key(viewer.value) throws the screen away and builds it again when viewer changes. It
        // then loads anew under whatever session holds at that moment.
        compose.setContent { LorveroTheme { key(viewer.value) { DetailScreen("classified", id, {}, { _, _ -> }) } } }
        compose.waitFor("shows(\"诚聘会计\")") { shows("诚聘会计") }
        compose.onNodeWithText("招聘 · 招聘求职").assertExists()
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("有效期"))
        // The raw body fields show as labels: position as is, job_type full_time as 全职, estado SP
        // as 圣保罗州 and duration 30 as 30天.
        listOf("会计", "全职", "圣保罗州", "30天").forEach { compose.onNodeWithText(it).assertExists() }
        // Before review nobody else gets it.
        Backend.loggedOut()
        viewer.value = "someone else"
        // Signed out, the same pending id no longer loads and the failure text shows.
        compose.waitFor("shows(\"加载失败，请重试\")") { shows("加载失败，请重试") }
    }

    @Test fun reportNeedsAReasonThenReachesTheServer() {
        Backend.signIn()
        val item = home.listings.first { it.type == "classified" }
        open(item.type, item.id)
        compose.waitFor("shows(item.title)") { shows(item.title) }
        compose.onNodeWithContentDescription("更多").performClick()
        // No reason is picked yet, so the server's refusal reaches the user as a toast.
        compose.onNodeWithText("提交举报").performClick()
        // Without a reason the server refuses and its message is shown.
        compose.waitFor("ShadowToast.getTextOfLatestToast()?.contains(\"reason\") == true") { ShadowToast.getTextOfLatestToast()?.contains("reason") == true }
        compose.onNodeWithContentDescription("更多").performClick()
        // With a reason chosen, the same submit succeeds and the success toast replaces the error.
        compose.onNodeWithText("虚假信息").performClick()
        compose.onNodeWithText("提交举报").performClick()
        compose.waitFor("ShadowToast.getTextOfLatestToast() == \"举报已提交，我们会尽快处理\"") { ShadowToast.getTextOfLatestToast() == "举报已提交，我们会尽快处理" }
    }

    @Test fun tappingAnImageOpensTheViewer() {
        val item = home.listings.first { it.type == "classified" }
        open(item.type, item.id)
        compose.waitFor("shows(item.title)") { shows(item.title) }
        compose.onNodeWithContentDescription("查看大图").performClick()
        // The viewer is recognised by its 关闭 control. Closing it must remove that control again.
        compose.waitFor("compose.onAllNodes(hasContentDescription(\"关闭\")).fetchSemanticsNodes().isNotEmpty()") { compose.onAllNodes(hasContentDescription("关闭")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.waitFor("compose.onAllNodes(hasContentDescription(\"关闭\")).fetchSemanticsNodes().isEmpty()") { compose.onAllNodes(hasContentDescription("关闭")).fetchSemanticsNodes().isEmpty() }
    }
}
