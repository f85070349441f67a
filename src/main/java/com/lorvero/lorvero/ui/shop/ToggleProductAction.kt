/*
 * A no-argument callback that, when invoked, hands the coroutine scope and all shared shop list
 * state to act, together with a request that toggles this product by id. act supplies the token to
 * that request, and the toggle needs nothing from the product except its id.
 */
package com.lorvero.lorvero.ui.shop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ToggleProductAction(
    private val item: ShopProductCard,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val page: MutableIntState,
    private val segment: String,
    private val activeCategoryId: MutableIntState,
    private val items: MutableState<List<ShopProductCard>>,
    private val hasMore: MutableState<Boolean>,
    private val counts: MutableState<Triple<Int, Int, Int>?>,
    private val categoryCounts: MutableState<List<ShopCategoryCount>>,
    private val shopVisible: MutableState<Boolean?>
) : () -> Unit {
    override fun invoke() {
        // The trailing lambda is the only part specific to this action; the state arguments are
        // passed to act unchanged, in the same order ToggleQjtAction uses.
        act(
            scope,
            loading,
            errorText,
            page,
            segment,
            activeCategoryId,
            items,
            hasMore,
            counts,
            categoryCounts,
            shopVisible
        ) { token -> ShopManageApi.toggle(item.id, token) }
    }
}
