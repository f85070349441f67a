/*
 * Runs the category channel screens against the stub server's publish data. The tests cover
 * paging, a preset filter from the query string, posts made through PublishApi showing up in the
 * matching channels, and the directory that opens a channel. No test here signs out or clears
 * posts first, so the listings come from the server's seeded posts plus any a test adds.
 * ChannelHost takes a title and a query string; its fourth argument receives the type and id of an
 * opened post.
 */
package com.lorvero.lorvero.ui.channel

import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.waitFor
import com.lorvero.lorvero.ui.publish.PublishApi
import com.lorvero.lorvero.ui.theme.LorveroTheme
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class ChannelTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    /**
     * Matches whole text only, so "餐厅招聘厨师 1" does not also match "餐厅招聘厨师 12".
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun jobsChannelPagesFiltersAndOpensDetail() {
        var opened: Pair<String, Int>? = null
        compose.setContent { LorveroTheme { ChannelHost("找工作", "key=jobs", {}, { t, id -> opened = t to id }, {}, {}) } }
        // The newest row loads first, on page one.
        compose.waitFor { shows("餐厅招聘厨师 12") }
        // The first page holds ten; the last row composing loads the oldest two.
        compose.waitFor { shows("餐厅招聘厨师 1") }
        // A post outside this channel's filter stays out of the list.
        assertFalse(shows("求职：会计"))
        compose.onNodeWithText("餐厅招聘厨师 1").performClick()
        val post = Backend.server.publish.posts.values.first { it.title == "餐厅招聘厨师 1" }
        // The callback gets the post type "classified" and the id the server gave the tapped post.
        assertEquals("classified" to post.id, opened)
    }

    @Test fun presetFilterFromTheQueryNarrowsTheList() {
        compose.setContent { LorveroTheme { ChannelHost("兼职", "key=parttime", {}, { _, _ -> }, {}, {}) } }
        compose.waitFor { shows("餐厅招聘厨师 2") }
        // With the preset on, only the matching post 2 shows, and post 1 is filtered out.
        assertFalse(shows("餐厅招聘厨师 1"))
        // The preset shows as the set job-type filter; tapping it clears it.
        compose.onNodeWithText("兼职").performClick()
        compose.waitFor { shows("餐厅招聘厨师 1") }
    }

    @Test fun postsPublishedFromTheAppShowInTheGroupAndCategoryChannels() {
        Backend.signIn()
        // A merchant's posts go live at once.
        Backend.server.auth.users[Graph.auth.user.value!!.id]!!.merchantStatus = "approved"
        // Each body as the publish form sends it: the picked item type, position, service item or category.
        for (body in listOf(
            """{"scene":"second_hand","title":"自用本田思域","item_type_id":21,"item_type":"car"}""",
            """{"scene":"job","title":"诚聘会计","position":"会计"}""",
            """{"scene":"service","title":"专业搬家","service_type":"搬家"}""",
            """{"scene":"housing","title":"精装公寓出租","listing_type":"rent","category_id":41}""",
        )) runBlocking {
            // Every body is sent as an offer, and the new id is read from the classified_id field.
            PublishApi.create("/api/v1/app-classified.php", JSONObject(body).put("direction", "offer"), "classified_id",
                Graph.auth.validAccessToken()!!)
        }
        val query = mutableStateOf("")
        // key(query.value) rebuilds ChannelHost for each query, so it loads afresh and does not
        // keep the previous channel's list.
        compose.setContent { LorveroTheme { key(query.value) { ChannelHost("频道", query.value, {}, { _, _ -> }, {}, {}) } } }
        // Each pair maps a channel query to the post it should show: the car item type, the moving
        // service, the rental in category 41, and the accounting position.
        for ((q, title) in listOf("key=used-cars" to "自用本田思域", "key=truck" to "专业搬家",
                "key=rent&cats=apartment" to "精装公寓出租", "key=finance" to "诚聘会计")) {
            query.value = q
            compose.waitFor { shows(title) }
            // A rental is named by its listing type.
            if (q.startsWith("key=rent")) assertTrue(compose.onAllNodes(hasText("出租 · ", substring = true)).fetchSemanticsNodes().isNotEmpty())
        }
        // 财务会计 holds the office group only: the cooks stay out.
        assertFalse(shows("餐厅招聘厨师 12"))
    }

    @Test fun moreDirectoryOpensAChannel() {
        var opened: Pair<String, String>? = null
        compose.setContent { LorveroTheme { MoreDirectoryScreen({}, { t, q -> opened = t to q }, {}) } }
        compose.onNodeWithText("二手车").performClick()
        // The directory passes both the title shown and the channel's query string.
        assertEquals("二手车" to "key=used-cars", opened)
    }
}
