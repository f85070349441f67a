/*
 * Draws one product row and a divider, and loads the next page when the row is near the end of the
 * loaded list. All fields but items and segment are shared state holders handed unchanged to the
 * actions and to loadNextPage, so their updates reach everything that reads them.
 */
package com.lorvero.lorvero.ui.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

internal class ShopProductItemContent(
    private val items: List<ShopProductCard>,
    private val scope: CoroutineScope,
    private val segment: String,
    private val editing: MutableState<ShopProductCard?>,
    private val loading: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val page: MutableIntState,
    private val activeCategoryId: MutableIntState,
    private val itemsState: MutableState<List<ShopProductCard>>,
    private val hasMore: MutableState<Boolean>,
    private val counts: MutableState<Triple<Int, Int, Int>?>,
    private val categoryCounts: MutableState<List<ShopCategoryCount>>,
    private val shopVisible: MutableState<Boolean?>,
    private val deleting: MutableState<ShopProductCard?>,
    private val restoring: MutableState<ShopProductCard?>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val item = items[index]
        // Actions are remembered, so they are rebuilt only when a key changes; the toggles also
        // key on scope and segment, not on the state holders.
        ProductRow(
            card = item,
            onEdit = remember(item) { SetEditingAction(item, editing) },
            onToggle = remember(scope, segment, item) { ToggleProductAction(item, scope, loading, errorText, page, segment, activeCategoryId, itemsState, hasMore, counts, categoryCounts, shopVisible) },
            onQjtToggle = remember(scope, segment, item) { ToggleQjtAction(item, scope, loading, errorText, page, segment, activeCategoryId, itemsState, hasMore, counts, categoryCounts, shopVisible) },
            onDelete = remember(item) { SetDeletingAction(item, deleting) },
            onRestore = remember(item) { SetRestoringAction(item, restoring) },
        )
        HorizontalDivider(color = Color(0xFFF7F7F7))
        // Load the next page once one of the last three loaded products is shown
        if (hasMore.value && itemsState.value.indexOf(item) >= itemsState.value.size - 3) {
            // Keyed on item.id, so one load runs per composed row rather than per recomposition;
            // with hasMore true and 10 products loaded, rows at indexes 7 to 9 qualify.
            LaunchedEffect(item.id) {
                loadNextPage(page, loading, errorText, segment, activeCategoryId, itemsState, hasMore, counts, categoryCounts, shopVisible)
            }
        }
    }
}
