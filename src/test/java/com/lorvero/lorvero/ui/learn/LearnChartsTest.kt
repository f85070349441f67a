/*
 * Robolectric tests that open learn courses through the app's real navigation graph and exercise
 * the quick-view charts and the group review. A fresh `NavHost` starting at "learn" is composed
 * before each test and its controller is kept in `nav`, so `openCourse` can navigate to a course
 * page directly. Each chart test opens one chart, plays a cell's demo into `LearnAudioCache`, and
 * passes a spoken attempt through `LearnKit.holdAndSay`. The review test checks the locked message
 * and the progress counts for two groups.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.buildNavGraph
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.ui.learn.LearnKit.holdAndSay
import com.lorvero.lorvero.ui.learn.LearnKit.waitForText
import com.lorvero.lorvero.ui.theme.LorveroTheme
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The quick-view charts and the live group review, reached from the course page through the app's nav graph. */
@RunWith(RobolectricTestRunner::class)
class LearnChartsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()
    /**
     * Assigned inside the composition set up in `fresh`, so it exists only after `setContent` has
     * run.
     */
    private lateinit var nav: NavHostController

    @Before fun fresh() {
        Backend.loggedOut()
        compose.setContent {
            LorveroTheme {
                nav = rememberNavController()
                val loginFlag = remember { mutableStateOf(false) }
                // Starts at "learn" and uses the app's own graph, so routes and argument decoding
                // match the app.
                NavHost(nav, "learn") { buildNavGraph(nav, loginFlag, this) }
            }
        }
    }

    private fun openCourse(kind: String) {
        val c = LearnKit.course(kind)
        // `navigate` is called on the UI thread; the route carries the course id, the kind and a
        // title segment.
        compose.runOnUiThread { nav.navigate("learn/course/${c.id}/$kind/x") }
    }

    @Test fun aCourseTitleWithAPercentSignOpensItsPage() {
        val c = LearnKit.course("letters")
        // The title is encoded as the learn home encodes it; Navigation decodes it before the page reads it.
        compose.runOnUiThread { nav.navigate("learn/course/${c.id}/letters/${android.net.Uri.encode("葡语 100% 入门")}") }
        compose.waitForText("字母表速览挂图")
    }

    @Test fun eachChartOpensFromCoursePagePlaysAndScores() {
        Backend.signIn()
        LearnKit.grantMic()
        // For each chart: course kind, the chart's entry label, and a cell as (text shown, item
        // text).
        val charts = listOf(
            Triple("letters", "字母表速览挂图", "A" to "á"),
            Triple("phonics", "拼读速览挂图", "BA" to "ba"),
            Triple("numbers", "数字/时间速览挂图", "um" to "um"),
            Triple("words", "高频词速览挂图", "sim" to "sim"),
            Triple("scene", "场景实战速览挂图", "Quanto custa isso?" to "Quanto custa isso?"),
        )
        for ((kind, entry, cell) in charts) {
            // The item is created with the cell's item text, so the chart cell and `holdAndSay`
            // refer to the same audio.
            val item = LearnKit.item(cell.second)
            openCourse(kind)
            compose.waitForText(entry)
            compose.onAllNodesWithText(entry)[0].performClick()
            compose.waitForText(cell.first)
            compose.onAllNodesWithText(cell.first)[0].performClick()
            compose.waitForText("听示范")
            compose.onAllNodesWithText("听示范")[0].performClick()
            // Playing fetches the item's demo into the audio cache.
            val url = Backend.server.files.urlOf(item.audioKey)
            // The demo counts as played once the cache has a file for the item's audio URL.
            compose.waitUntil(30_000) { LearnAudioCache.cachedPath(url) != null }
            compose.holdAndSay("按住跟读", item)
            compose.waitForText("发音过关")
            // Closes the cell view; the next iteration navigates to its own course anyway.
            compose.onNodeWithContentDescription("关闭").performClick()
        }
    }

    @Test fun liveReviewShowsLockedMessageUntilTheGroupIsMastered() {
        Backend.signIn()
        openCourse("letters")
        compose.waitForText("AI 一对一学习复习")
        compose.onAllNodesWithText("AI 一对一学习复习")[0].performClick()
        compose.waitForText("先把这组", substring = true)
        // The letters group shows 0 of 26 done.
        compose.waitForText("已完成 0/26")
        compose.onAllNodesWithText("返回")[0].performClick()
        compose.waitForText("字母表速览挂图")
        // A group key holding "+" reaches the server as it is.
        openCourse("phonics")
        compose.waitForText("辅音 + 元音")
        // The review button is below the visible area of the phonics page, so the list is scrolled
        // to it first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("AI 一对一学习复习"))
        compose.onAllNodesWithText("AI 一对一学习复习")[0].performClick()
        // The phonics group, whose key holds "+", shows 0 of 12 done, which shows the server found
        // the group.
        compose.waitForText("已完成 0/12")
    }
}
