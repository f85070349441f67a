/*
 * Tests search in two ways: through the rendered SearchScreen, and by calling the screen's load
 * functions with hand-built state. States holds one MutableState per value that
 * searchScreenInitialLoad and searchScreenTabReload read and write. A test sets query, bytes or
 * tab, runs initial or reload, and inspects the lists and flags that come back. Results come from
 * the shared stub server's seeded data, which some tests extend with follows, moments and shop
 * products before searching. Each test starts logged out.
 */
package com.lorvero.lorvero.ui.search

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.waitFor
import com.lorvero.lorvero.ui.home.FeedItem
import com.lorvero.lorvero.ui.theme.LorveroTheme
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
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    companion object {
        /**
         * Reading Backend.server starts the shared stub server once for the class; later tests see
         * data that earlier ones added.
         */
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    @Before fun fresh() = Backend.loggedOut()

    private val home get() = Backend.server.home
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun textSearchShowsGroupedResultsAndRecordsHistory() {
        // Set by the screen's second callback to the type and id of the tapped result.
        var opened: Pair<String, Int>? = null
        val server = Backend.server
        val seller = server.auth.byEmail("seller.zhang@lorvero.test")!!
        // A new user who follows the seller is added, so the follower count on the row includes a
        // follow this test created.
        server.news.follows[server.auth.createUser("fan${server.nextId()}@example.com", "secret1", "新粉丝").id] =
            java.util.concurrent.ConcurrentHashMap.newKeySet<Int>().apply { add(seller.id) }
        compose.setContent { LorveroTheme { SearchScreen({}, { t, id -> opened = t to id }, {}, showBackButton = true) } }
        compose.onNode(hasSetTextAction()).performTextInput("张记")
        compose.onNodeWithText("搜索").performClick()
        // "张记" names a seller: the users section and its tab.
        compose.waitFor("shows(\"张记二手\") && shows(\"用户\")") { shows("张记二手") && shows("用户") }
        compose.onNodeWithText("更多").performClick()
        // The row counts the seller's followers, as the user page does.
        val fans = server.news.follows.count { seller.id in it.value }
        compose.waitFor("粉丝 $fans") { shows("粉丝 $fans") }
        assertEquals(listOf("张记"), SearchHistoryStore.all(ApplicationProvider.getApplicationContext()))

        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("冰箱")
        compose.onNodeWithText("搜索").performClick()
        // Several seeded or earlier listings can share this title prefix; the one with the highest
        // id is expected on screen.
        val hit = home.listings.filter { it.title.startsWith("九成新冰箱") }.maxBy { it.id }
        compose.waitFor("shows(\"信息\") && shows(hit.title)") { shows("信息") && shows(hit.title) }
        compose.onNodeWithText(hit.title).performClick()
        // Tapping the row passes the listing's type and numeric id to the open callback.
        assertEquals(hit.type to hit.id, opened)
        // Newest first, at most once each; the searched words become hot words.
        assertEquals(listOf("冰箱", "张记"), SearchHistoryStore.all(ApplicationProvider.getApplicationContext()))
        assertTrue(runBlocking { SearchApi.hotWords() }.containsAll(listOf("冰箱", "张记")))
    }

    /**
     * Argument order in initial and reload must match the parameter order of the two screen
     * functions, because every state is passed positionally.
     */
    private class States {
        val loading = mutableStateOf(false); val pages = mutableStateOf<Map<String, Int>>(emptyMap())
        val bytes = mutableStateOf<ByteArray?>(null); val token = mutableStateOf(""); val query = mutableStateOf("")
        val notice = mutableStateOf(""); val submitted = mutableStateOf("")
        val allUsers = mutableStateOf<List<SearchUserItem>>(emptyList()); val allGoods = mutableStateOf<List<FeedItem>>(emptyList())
        val allCircle = mutableStateOf<List<SearchMomentItem>>(emptyList()); val allItems = mutableStateOf<List<FeedItem>>(emptyList())
        val shop = mutableStateOf<List<FeedItem>>(emptyList()); val goods = mutableStateOf<List<FeedItem>>(emptyList())
        val circle = mutableStateOf<List<SearchMomentItem>>(emptyList()); val users = mutableStateOf<List<SearchUserItem>>(emptyList())
        val hasMore = mutableStateOf<Map<String, Boolean>>(emptyMap()); val loaded = mutableStateOf<Set<String>>(emptySet())
        val tab = mutableStateOf("all")
        /**
         * runBlocking makes the load finish before the test reads any state.
         */
        fun initial() = runBlocking {
            searchScreenInitialLoad(loading, pages, bytes, token, query, notice, submitted, allUsers, allGoods, allCircle,
                allItems, shop, goods, circle, users, hasMore, loaded)
        }
        fun reload() = runBlocking {
            searchScreenTabReload(tab, loading, pages, bytes, token, query, notice, submitted, allUsers, allGoods, allCircle,
                allItems, shop, goods, circle, users, hasMore, loaded)
        }
    }

    @Test fun eachTabListsTheKindItIsNamedFor() {
        val server = Backend.server
        val seller = server.auth.byEmail("seller.zhang@lorvero.test")!!
        // A moment by the seller and a shop product, each containing the query, give the circle
        // and shop tabs a known match.
        val moment = CircleRoutes.Moment(server.nextId(), seller.id, "老干妈到货了", "none", "public", null, null, null)
            .also { server.circle.moments += it }
        val product = ShopRoutes.Product(server.nextId(), seller.id).apply { nameZh = "老干妈礼盒" }.also { server.shop.products[it.id] = it }
        val st = States()
        st.query.value = "老干妈"
        st.initial()
        // 全部: the 商品 section holds product listings, the 动态 section the moments.
        assertTrue(st.allGoods.value.isNotEmpty() && st.allGoods.value.all { it.type == "product" })
        assertTrue(st.allCircle.value.any { it.id == moment.id && it.nickname == "张记二手" })
        st.tab.value = "goods"
        // Reloading with tab set to "goods" fills goods, not allGoods.
        st.reload()
        assertTrue(st.goods.value.isNotEmpty() && st.goods.value.all { it.type == "product" })
        // 店铺: the shops' products, which open in the shop's own detail screen.
        st.tab.value = "shop"
        st.reload()
        // Shop results carry ids of the form "shopproduct-<product id>", and exactly this one
        // product matches.
        assertEquals(listOf("shopproduct-${product.id}"), st.shop.value.map { it.id })
        st.tab.value = "circle"
        st.reload()
        assertTrue(st.circle.value.any { it.id == moment.id })
    }

    @Test fun photoSearchSendsTheImageAndListsMatches() {
        val target = home.listings.first { it.type == "classified" }
        val st = States()
        // The photo query is the stored image bytes of a classified listing, with no text query.
        st.bytes.value = Backend.server.files.stored[target.imageKey]
        st.initial()
        // Listings with the same picture come back, the photo's token is kept for later pages.
        assertTrue(st.allItems.value.any { it.id == "${target.type}-${target.id}" })
        // Each result id has the form "type-id"; first throws if a result matches no seeded
        // listing, and every match must share the target's rgb.
        assertTrue(st.allItems.value.all { id -> home.listings.first { "${it.type}-${it.id}" == id.id }.rgb == target.rgb })
        assertTrue(st.token.value.startsWith("ps"))
        assertTrue(st.notice.value.contains("相似"))
        st.tab.value = "shop"
        st.reload()
        // loaded records which tabs have been fetched: "all" from the initial load and "shop" from
        // this reload.
        assertEquals(setOf("all", "shop"), st.loaded.value)

        // A file that is no picture: the server refuses it and the lists stay as they were.
        val before = st.allItems.value
        st.bytes.value = "not an image".toByteArray()
        // The earlier photo token is cleared, so this initial load searches the new bytes.
        st.token.value = ""
        st.initial()
        // On refusal, allItems keeps the previous results, notice carries the server's message,
        // and loading is reset to false.
        assertEquals(before, st.allItems.value)
        assertEquals("图片无法识别", st.notice.value)
        assertFalse(st.loading.value)
    }
}
