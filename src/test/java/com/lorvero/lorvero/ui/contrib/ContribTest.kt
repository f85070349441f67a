/*
 * Drives the contribution wall and the feature credit badge. A signed-in user submits a suggestion
 * through the screen, then the test adopts it directly on the server's agent routes. The screen's
 * callbacks only record what was tapped, so each tap's target is checked without navigating.
 */
package com.lorvero.lorvero.ui.contrib

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.ui.theme.LorveroTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContribTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    @Before fun fresh() = Backend.loggedOut()

    /**
     * Read through a getter, so each use reaches the server's live suggestion list and adopt call.
     */
    private val wall get() = Backend.server.agent
    /**
     * True when at least one semantics node carries this text.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun wallListsContributionsAndASuggestionShowsInMine() {
        Backend.signIn()
        val me = Graph.auth.user.value!!.id
        var opened: Any? = null
        var needLogin = false
        // The second and third callbacks both store into opened. Tapping the feature must yield
        // its route, and tapping the author must yield the user id.
        compose.setContent { LorveroTheme { ContribWallScreen({}, { opened = it }, { opened = it }, { needLogin = true }) } }
        compose.onNodeWithText("我的建议").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("希望增加汇率提醒")
        compose.onNodeWithText("提交").performClick()
        // The new suggestion and its 评估中 status appear only after the server round trip, hence the
        // wait.
        compose.waitUntil(30_000) { shows("希望增加汇率提醒") && shows("评估中") }
        assertEquals(false, needLogin)
        // Once adopted, the suggestion stands on the wall under its author.
        val sg = wall.suggestions.single { it.userId == me }
        // Adopting with title, key and route makes 汇率提醒 appear under 功能冠名, and tapping it passes
        // the route "forex".
        wall.adopt(sg.id, "汇率提醒", "forex.alerts", "forex")
        compose.onNodeWithText("功能冠名").performClick()
        compose.waitUntil(30_000) { shows("汇率提醒") }
        compose.onNodeWithText("汇率提醒").performClick()
        assertEquals("forex", opened)
        compose.onNodeWithText(Graph.auth.user.value!!.nickname).performClick()
        assertEquals(me, opened)
    }

    @Test fun featureScreenShowsItsCreditBadge() {
        Backend.signIn()
        val me = Graph.auth.user.value!!
        // A suggestion is added straight to the server list, then adopted under the key
        // learn.search that the badge is asked for.
        wall.suggestions += com.lorvero.stubs.AgentRoutes.Suggestion(Backend.server.nextId(), me.id, "feature", "搜索单词")
        wall.adopt(wall.suggestions.last().id, "单词搜索", "learn.search", "learn/search")
        var opened = 0
        compose.setContent { LorveroTheme { FeatureCreditBadge("learn.search") { opened = it } } }
        compose.waitUntil(30_000) { shows(me.nickname) }
        compose.onNodeWithText(me.nickname).performClick()
        assertEquals(me.id, opened)
        assertTrue(shows("本功能由 "))
    }
}
