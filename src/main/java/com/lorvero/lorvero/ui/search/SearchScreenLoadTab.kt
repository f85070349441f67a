package com.lorvero.lorvero.ui.search

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.core.str
import com.lorvero.lorvero.ui.home.FeedItem
import com.lorvero.lorvero.ui.home.FeedPage
import com.lorvero.lorvero.ui.publish.objects
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * 加载一个 tab 的一页结果：reset 时从第 1 页起并清空其它 tab，否则取该 tab 的下一页追加。
 * 有照片时走以图搜图（带上服务端给的 token），否则按文字搜索。
 * "all" 返回 users/goods/circle/items 四段；其余 tab 返回 items + has_more。
 */
internal suspend fun searchScreenLoadTab(
    loading: MutableState<Boolean>,
    pages: MutableState<Map<String, Int>>,
    photoBytes: MutableState<ByteArray?>,
    photoToken: MutableState<String>,
    query: MutableState<String>,
    photoNotice: MutableState<String>,
    submitted: MutableState<String>,
    allUsers: MutableState<List<SearchUserItem>>,
    allGoods: MutableState<List<FeedItem>>,
    allCircle: MutableState<List<SearchMomentItem>>,
    allItems: MutableState<List<FeedItem>>,
    shop: MutableState<List<FeedItem>>,
    goods: MutableState<List<FeedItem>>,
    circle: MutableState<List<SearchMomentItem>>,
    users: MutableState<List<SearchUserItem>>,
    hasMore: MutableState<Map<String, Boolean>>,
    loadedTabs: MutableState<Set<String>>,
    tab: String,
    reset: Boolean,
) {
    val page = if (reset) 1 else (pages.value[tab] ?: 0) + 1
    val q = query.value.trim()
    loading.value = true
    try {
        val bytes = photoBytes.value
        val json = if (bytes != null) SearchApi.photoSearch(bytes, photoToken.value, tab, page, q)
            else SearchApi.search(q, tab, page)
        // A refused request (e.g. a photo the server cannot read) keeps the lists; its message
        // shows as the photo notice.
        if (!json.optBoolean("success", true)) {
            if (bytes != null) photoNotice.value = json.optString("message")
            return
        }
        if (bytes != null) {
            json.str("token")?.let { photoToken.value = it }
            photoNotice.value = json.optString("notice")
        }
        if (reset) {
            shop.value = emptyList()
            goods.value = emptyList()
            circle.value = emptyList()
            users.value = emptyList()
            pages.value = emptyMap()
            hasMore.value = emptyMap()
            loadedTabs.value = emptySet()
        }
        val first = page == 1
        when (tab) {
            "all" -> {
                val items = feedItems(json.optJSONArray("items"))
                if (first) {
                    allUsers.value = userItems(json.optJSONArray("users"))
                    allGoods.value = feedItems(json.optJSONArray("goods"))
                    allCircle.value = momentItems(json.optJSONArray("circle"))
                    allItems.value = items
                } else allItems.value = allItems.value + items
            }
            "shop" -> shop.value = (if (first) emptyList() else shop.value) + feedItems(json.optJSONArray("items"))
            "goods" -> goods.value = (if (first) emptyList() else goods.value) + feedItems(json.optJSONArray("items"))
            "circle" -> circle.value = (if (first) emptyList() else circle.value) + momentItems(json.optJSONArray("items"))
            "users" -> users.value = (if (first) emptyList() else users.value) + userItems(json.optJSONArray("items"))
        }
        pages.value = pages.value + (tab to page)
        hasMore.value = hasMore.value + (tab to json.optBoolean("has_more"))
        loadedTabs.value = loadedTabs.value + tab
        submitted.value = q
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // A failed page leaves the lists as they were; the tab can be loaded again.
    } finally {
        loading.value = false
    }
}

/** 信息流格式的条目（同首页 feed）。 */
private fun feedItems(arr: JSONArray?): List<FeedItem> =
    if (arr == null) emptyList() else FeedPage.parse(JSONObject().put("items", arr).toString()).items

private fun userItems(arr: JSONArray?): List<SearchUserItem> = arr.objects().map {
    SearchUserItem(
        id = it.optInt("id"), nickname = it.optString("nickname"), avatarUrl = it.str("avatar_url"),
        bio = it.str("bio"), ipLocation = it.str("ip_location"), followers = it.optInt("followers"),
        isMerchant = it.optBoolean("is_merchant"), isCertified = it.optBoolean("is_certified"),
    )
}

private fun momentItems(arr: JSONArray?): List<SearchMomentItem> = arr.objects().map {
    SearchMomentItem(
        id = it.optInt("id"), userId = it.optInt("user_id"), nickname = it.optString("nickname"),
        avatarUrl = it.str("avatar_url"), content = it.optString("content"), imageUrl = it.str("image_url"),
        mediaCount = it.optInt("media_count"),
    )
}
