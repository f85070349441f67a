package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.buildNavGraph
import com.lorvero.lorvero.ui.learn.LearnKit.holdAndSay
import com.lorvero.lorvero.ui.learn.LearnKit.waitForText
import com.lorvero.lorvero.ui.theme.LorveroTheme
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 15: the quick-view charts and the live group review, reached from the course page through the app's nav graph. */
@RunWith(RobolectricTestRunner::class)
class LearnChartsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = createComposeRule()
    private lateinit var nav: NavHostController

    @Before fun fresh() {
        Backend.loggedOut()
        compose.setContent {
            LorveroTheme {
                nav = rememberNavController()
                val loginFlag = remember { mutableStateOf(false) }
                NavHost(nav, "learn") { buildNavGraph(nav, loginFlag, this) }
            }
        }
    }

    private fun openCourse(kind: String) {
        val c = LearnKit.course(kind)
        compose.runOnUiThread { nav.navigate("learn/course/${c.id}/$kind/x") }
    }


    @Test fun liveReviewShowsLockedMessageUntilTheGroupIsMastered() {
        Backend.signIn()
        openCourse("letters")
        compose.waitForText("AI 一对一学习复习")
        compose.onAllNodesWithText("AI 一对一学习复习")[0].performClick()
        compose.waitForText("先把这组", substring = true)
        compose.waitForText("已完成 0/26")
        compose.onAllNodesWithText("返回")[0].performClick()
        compose.waitForText("字母表速览挂图")
    }
}
