/*
 * Runs HomeTab with a HomeViewModel the test owns, so it can read the loaded items and config and
 * call paging directly. The first test checks the banner and quick-card routes, the feed order and
 * paging to the end. The second checks that a feed card passes its type and id on.
 */
package com.lorvero.lorvero.ui.home

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.waitFor
import com.lorvero.lorvero.ui.theme.LorveroTheme
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    @Before fun fresh() = Backend.loggedOut()

    private val home get() = Backend.server.home
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun homeTabLoadsBannersQuickCardsAndPagesTheFeed() {
        val vm = HomeViewModel()
        val opened = mutableListOf<HomeRoute>()
        compose.setContent { LorveroTheme { HomeTab({ _, _ -> }, {}, { opened += it }, vm) } }
        // The first page holds 20 items, and the banners and quick cards come from the config, so
        // both must be in.
        compose.waitFor("vm.items.value.size == 20 && vm.config.value != null") { vm.items.value.size == 20 && vm.config.value != null }
        compose.waitFor("shows(\"侨聚通 · 聚侨聚商\")") { shows("侨聚通 · 聚侨聚商") }
        // The banner's link and a quick card's channel slug both go out as native routes.
        compose.onNodeWithText("侨聚通 · 聚侨聚商").performClick()
        compose.onNodeWithText("找工作").performClick()
        // Both taps yield HomeRoute.Native with the shown title and a key query, in the order
        // tapped.
        assertEquals(listOf(HomeRoute.Native("侨聚通 · 聚侨聚商", "key=learn"), HomeRoute.Native("找工作", "key=jobs")), opened)
        // The newest listing comes first.
        assertEquals("${home.listings.maxOf { it.id }}", vm.items.value[0].id.substringAfterLast('-'))
        // The last card of each page asks for the next one, of 20 or the rest.
        while (vm.items.value.size < home.listings.size) {
            // Pages grow by 20 until the rest is smaller. For example, 45 listings load as 20, 40,
            // then 45.
            val expected = minOf(vm.items.value.size + 20, home.listings.size)
            vm.loadMoreIfNeeded(vm.items.value.last())
            compose.waitFor("vm.items.value.size == $expected") { vm.items.value.size == expected }
        }
        // The number of distinct ids equals the listing count, so no listing repeats across pages.
        assertEquals(home.listings.size, vm.items.value.map { it.id }.toSet().size)
        // The last page is the end: nothing more is asked for.
        vm.loadMoreIfNeeded(vm.items.value.last())
        compose.waitForIdle()
        // Asking again at the end leaves the size unchanged.
        assertEquals(home.listings.size, vm.items.value.size)
    }

    @Test fun tappingAFeedCardOpensItsDetail() {
        val vm = HomeViewModel()
        var opened: Pair<String, Int>? = null
        compose.setContent { LorveroTheme { HomeTab({ t, id -> opened = t to id }, {}, {}, vm) } }
        compose.waitFor("vm.items.value.isNotEmpty()") { vm.items.value.isNotEmpty() }
        // The newest listing heads the feed, so scrolling the first list to its title finds its
        // card.
        val first = home.listings.maxBy { it.id }
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(first.title))
        compose.waitFor("shows(first.title)") { shows(first.title) }
        compose.onNodeWithText(first.title).performClick()
        // The callback receives the listing's type and numeric id.
        assertEquals(first.type to first.id, opened)
    }
}
