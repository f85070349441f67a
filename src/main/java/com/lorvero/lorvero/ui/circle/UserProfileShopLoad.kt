package com.lorvero.lorvero.ui.circle

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.ui.shop.ShopCategory
import com.lorvero.lorvero.ui.shop.ShopProductCard

/**
 * Same as loadShop with reset fixed to true; every state holder is passed through unchanged.
 */
private suspend fun loadShopInitially(
    shopLoading: MutableState<Boolean>,
    userId: Int,
    shopPage: MutableIntState,
    shopSort: MutableState<String>,
    shopItems: MutableState<List<ShopProductCard>>,
    shopCats: MutableState<List<ShopCategory>>,
    shopHasMore: MutableState<Boolean>,
    shopLoaded: MutableState<Boolean>,
) {
    loadShop(shopLoading, userId, shopPage, shopSort, shopItems, shopCats, shopHasMore, shopLoaded, reset = true)
}
