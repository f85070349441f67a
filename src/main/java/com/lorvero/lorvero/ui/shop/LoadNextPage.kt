/*
 * Advances the page counter by one, then calls load with every piece of shop list state, so load
 * can update the list, counts, flags and error text for the new page.
 */
package com.lorvero.lorvero.ui.shop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun loadNextPage(
    page: MutableIntState,
    loading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    segment: String,
    activeCategoryId: MutableIntState,
    items: MutableState<List<ShopProductCard>>,
    hasMore: MutableState<Boolean>,
    counts: MutableState<Triple<Int, Int, Int>?>,
    categoryCounts: MutableState<List<ShopCategoryCount>>,
    shopVisible: MutableState<Boolean?>
) {
    // The increment happens before load runs, and load gets this same state object, so it sees the
    // advanced value (1 becomes 2).
    page.intValue = page.intValue + 1
    load(
        loading,
        errorText,
        page,
        segment,
        activeCategoryId,
        items,
        hasMore,
        counts,
        categoryCounts,
        shopVisible,
        false
    )
}
