package com.lorvero.lorvero.ui.home

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.ui.theme.LorveroTheme
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import android.os.Looper
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = createComposeRule()

    @Before fun fresh() = Backend.loggedOut()

    private val home get() = Backend.server.home
    private fun waitFor(what: String, cond: () -> Boolean) = try { compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() } } catch (e: Throwable) {
        val tree = compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.joinToString("\n") { compose.onAllNodes(isRoot())[it].printToString(Int.MAX_VALUE) }
        throw AssertionError("$what\n$tree", e)
    }
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()


    @Test fun tappingAFeedCardOpensItsDetail() {
        val vm = HomeViewModel()
        var opened: Pair<String, Int>? = null
        compose.setContent { LorveroTheme { HomeTab({ t, id -> opened = t to id }, {}, {}, vm) } }
        waitFor("vm.items.value.isNotEmpty()") { vm.items.value.isNotEmpty() }
        val first = home.listings.maxBy { it.id }
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(first.title))
        waitFor("shows(first.title)") { shows(first.title) }
        compose.onNodeWithText(first.title).performClick()
        assertEquals(first.type to first.id, opened)
    }
}
