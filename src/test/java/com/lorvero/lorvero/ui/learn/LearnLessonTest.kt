/*
 * Robolectric UI tests for the learn home, course list and lesson screens. Each one runs against
 * the in-process backend. Every test starts logged out, signs in where it needs an account,
 * renders one screen inside LorveroTheme and waits for its text with LearnKit.waitForText.
 * Navigation is checked through callbacks that store their arguments in local vars. Pronunciation
 * is driven by holdAndSay, which holds a button while the test microphone plays a tone. The lesson
 * test also checks the result afterwards by asking LearnService for the unit.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.ui.learn.LearnKit.holdAndSay
import com.lorvero.lorvero.ui.learn.LearnKit.waitForText
import com.lorvero.lorvero.ui.theme.LorveroTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The qualifier fixes a 411×891 dp window, so how much of each screen lays out without scrolling
 * follows from this size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LearnLessonTest {
    companion object {
        /**
         * Reading Backend.server once per class makes the backend exist before any test's rule or
         * setup reaches it.
         */
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    /**
     * Tests that need an account call Backend.signIn themselves after this reset.
     */
    @Before fun fresh() = Backend.loggedOut()

    @Test fun homeLoadsStatsResumeAndCourses() {
        Backend.signIn()
        // LearnKit.item returns the first item in any course whose promptPt equals the given text.
        val item = LearnKit.item("um")
        // One perfect take (the demo itself) gives the home page stats and a unit to resume.
        runBlocking { LearnService.score(item.id, LearnKit.demoB64(item), "wav", Graph.auth.validAccessToken()) }
        // Stays null unless the home screen calls its course-open callback, which stores id, kind
        // and title.
        var opened: Triple<Int, String, String>? = null
        compose.setContent {
            LorveroTheme {
                // Only the second callback is recorded; all the other actions are ignored here.
                LearnHomeScreen({}, { id, kind, title -> opened = Triple(id, kind, title) }, {}, {}, {}, {}, {}, {}, {})
            }
        }
        // Each wait polls for up to 30 seconds, because the screen fills itself from the backend
        // asynchronously.
        compose.waitForText("继续学习")
        compose.waitForText("1–5")
        compose.waitForText("已掌握")
        compose.waitForText("入学小测")
        // The course row may lie below the fold of this window, so the scrollable container is
        // scrolled until the node exists.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("词汇 · 高频词"))
        compose.onAllNodesWithText("词汇 · 高频词")[0].performClick()
        val words = LearnKit.course("words")
        // The callback must pass the catalogue's own id, kind and title for the words course.
        assertEquals(Triple(words.id, "words", words.title), opened)
    }

    @Test fun courseListsUnitsByGroupAndOpensLessonWithCourseKind() {
        val words = LearnKit.course("words")
        var unit: Pair<Int, String>? = null
        compose.setContent {
            // The unit callback records the unit id and the kind of its course; the last callback
            // is ignored.
            LorveroTheme { LearnCourseScreen(words.id, "", {}, { id, kind -> unit = id to kind }, { _, _ -> }) }
        }
        // Both units share the group "基础", so it is shown as a group title above them.
        compose.waitForText("基础")
        compose.waitForText("高频词速览挂图")
        // The clicked row must be the course's second unit, since the assertion expects units[1]'s
        // id.
        compose.onAllNodesWithText("常用词")[0].performClick()
        assertEquals(words.units[1].id to "words", unit)
    }

    @Test fun lessonWalksStepsScoresAgainstThresholdAndRecordsProgress() {
        Backend.signIn()
        LearnKit.grantMic()
        // The second unit of the letters course; its items drive the loop below.
        val unit = LearnKit.course("letters").units[1]
        var closed = false
        // onBack only sets closed, which the test later requires the final button to trigger.
        compose.setContent { LorveroTheme { LearnLessonScreen(unit.id, "letters", onBack = { closed = true }) } }
        compose.waitForText("跟我读")
        // Silence scores far below the threshold: no way on, the button stays.
        compose.holdAndSay("按住说话", unit.items[0], hz = 0.0)
        // The score text the screen must show for the silent take.
        compose.waitForText("5 分")
        assertTrue(compose.onAllNodesWithText("继续").fetchSemanticsNodes().isEmpty())
        // For each item the test waits for its prompt, then says it with holdAndSay's defaults
        // (the item's own hz and length), then continues.
        for (item in unit.items) {
            compose.waitForText(item.promptPt)
            compose.holdAndSay("按住说话", item)
            compose.waitForText("继续")
            compose.onAllNodesWithText("继续")[0].performClick()
        }
        // The completion screen appears only after the last item has been passed.
        compose.waitForText("本节完成")
        compose.onAllNodesWithText("完成")[0].performClick()
        assertTrue(closed)
        // The passing takes were recorded: both items now count as mastered.
        val r = runBlocking { LearnService.unit(unit.id, Graph.auth.validAccessToken()) }
        assertTrue(r.unit.allMastered)
    }
}
