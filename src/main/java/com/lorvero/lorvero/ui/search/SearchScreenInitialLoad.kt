/*
 * Starts a search from scratch on the "all" tab by passing every shared state holder unchanged to
 * searchScreenLoadTab. The caller owns all the MutableState objects. This function creates none
 * and keeps no state of its own.
 */
package com.lorvero.lorvero.ui.search

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.ui.home.FeedItem

/** 加载"全部" tab，并重置 */
internal suspend fun searchScreenInitialLoad(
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
    // Arguments must follow searchScreenLoadTab's positional order exactly. allGoods, allItems,
    // shop and goods share the type List<FeedItem>, so swapping two of them would still compile
    // but send results to the wrong list.
    searchScreenLoadTab(
        loading, pages, photoBytes, photoToken, query, photoNotice, submitted,
        allUsers, allGoods, allCircle, allItems, shop, goods, circle, users,
        hasMore, loadedTabs,
        "all",
        reset = true,
    )
}
