/*
 * Draws one row of a lazy shop product list and starts loading the next page when the row is near
 * the end. Each call takes the product at the given index, builds a click callback remembered per
 * product, and renders it with ShopProductRowCard. The shared loading, more-pages, list and page
 * states go to a ShopLoadMoreEffect, which runs as a LaunchedEffect keyed by the product id.
 */
package com.lorvero.lorvero.ui.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ShopCategoryBrowserItemContent(
    private val items: List<ShopProductCard>,
    private val onOpenProduct: (ShopProductCard) -> Unit,
    private val activeIdState: MutableIntState,
    private val userId: Int,
    private val hasMoreState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val itemsState: MutableState<List<ShopProductCard>>,
    private val pageState: MutableIntState
    ) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val onOpen = remember(onOpenProduct, item) { { onOpenProduct(item) } }
        ShopProductRowCard(item, onOpen)

        // Load the next page once one of the last three loaded items is composed
        if (hasMoreState.value && !loadingState.value && itemsState.value.indexOf(item) >= itemsState.value.size - 3) {
            val loadMore = remember(activeIdState, userId) {
                ShopLoadMoreEffect(loadingState, activeIdState, userId, pageState, itemsState, hasMoreState)
            }
            LaunchedEffect(item.id, loadMore) }
    }
}
