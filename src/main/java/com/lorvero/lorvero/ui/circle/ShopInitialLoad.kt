/*
 * Carries the shop tab's state, including the sort key and category list next to the product
 * cards, and forwards every field to loadShop with append = false.
 */
package com.lorvero.lorvero.ui.circle

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.ui.shop.ShopCategory
import com.lorvero.lorvero.ui.shop.ShopProductCard

internal class ShopInitialLoad(
    private val shopLoading: MutableState<Boolean>,
    private val userId: Int,
    private val shopPage: MutableIntState,
    private val shopSort: MutableState<String>,
    private val shopItems: MutableState<List<ShopProductCard>>,
    private val shopCats: MutableState<List<ShopCategory>>,
    private val shopHasMore: MutableState<Boolean>,
    private val shopLoaded: MutableState<Boolean>,
) {
    /**
     * shopSort is passed as the state holder rather than its current value, so loadShop sees
     * whatever sort is set at the moment it reads it.
     */
    suspend operator fun invoke() {
        loadShop(
            shopLoading,
            userId,
            shopPage,
            shopSort,
            shopItems,
            shopCats,
            shopHasMore,
            shopLoaded,
            append = false,
        )
    }
}
