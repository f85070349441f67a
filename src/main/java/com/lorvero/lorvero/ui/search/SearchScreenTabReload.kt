/*
 * Reloads whichever tab is active without a reset. It passes the same state holders as the initial
 * load, and only the tab key and the reset flag differ.
 */
package com.lorvero.lorvero.ui.search

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.ui.home.FeedItem

/** 加载当前 tab，不重置 */
internal suspend fun searchScreenTabReload(
    activeTab: MutableState<String>,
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
) {
    // The active tab is read once before the call. The key passed on stays fixed even if activeTab
    // changes while loading suspends.
    val tab = activeTab.value
    // Arguments keep the same positional order as in searchScreenInitialLoad, with reset = false.
    searchScreenLoadTab(
        loading, pages, photoBytes, photoToken, query, photoNotice, submitted,
        allUsers, allGoods, allCircle, allItems, shop, goods, circle, users,
        hasMore, loadedTabs,
        tab,
        reset = false,
    )
}
