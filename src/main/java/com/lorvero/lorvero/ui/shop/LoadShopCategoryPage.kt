package com.lorvero.lorvero.ui.shop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Loads the first page of the active category, replacing the current items.
suspend fun loadShopCategoryPage(
    loading: MutableState<Boolean>,
    activeId: MutableIntState,
    userId: Int,
    page: MutableIntState,
    items: MutableState<List<ShopProductCard>>,
    hasMore: MutableState<Boolean>,
) = shopCategoryBrowserLoad(loading, activeId, userId, page, items, hasMore, append = false)
