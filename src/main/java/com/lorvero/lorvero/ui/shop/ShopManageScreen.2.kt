/*
 * Builds part of the shop management list: a lazy list of product rows fed from shared state
 * holders, and two text buttons that each start an action on one card. Each button first clears
 * one pending-selection state, then passes its card operation as a lambda to shopManageAct on the
 * given coroutine scope. Along with it go the busy counter, message code, product list and
 * remaining selection states, so that helper can update them. Every function threads through the
 * same MutableState objects, so all rows and buttons read and write one shared screen state.
 */
package com.lorvero.lorvero.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.theme.LorveroRed
import kotlinx.coroutines.CoroutineScope

/**
 * Adds one row per product and then a footer; it keeps no state of its own and only forwards the
 * screen's holders to each row.
 */
private fun LazyListScope.productList(
    products: MutableState<List<ShopProductCard>>,
    scope: CoroutineScope,
    password: String,
    markAvailable: MutableState<ShopProductCard?>,
    markDeleted: MutableState<ShopProductCard?>,
    markReal: MutableState<ShopProductCard?>,
    busy: MutableIntState,
    message: MutableIntState,
    shopOpen: MutableState<Boolean>,
    move: MutableState<ShopProductCard?>,
    remove: MutableState<ShopProductCard?>,
    remap: MutableState<ShopProductCard?>,
    addition: MutableState<ShopProductCard?>,
    replace: MutableState<ShopProductCard?>,
) {
    // Rows are keyed by card id, so Compose keeps each row's state across reorders; the lazy list
    // requires unique keys, so two cards with the same id would fail.
    items(products.value, key = { it.id }) { card ->
        ShopProductItem(
            card, scope, password, markAvailable, markDeleted, markReal,
            busy, message, products, shopOpen, move, remove, remap,
            addition, replace,
        )
    }
    // The footer is a separate item, so it comes after the last product and still appears when the
    // list is empty.
    item { ShopProductFooter() }
}

@Composable
private fun deleteConfirmButton(
    scope: CoroutineScope, password: String, card: ShopProductCard,
    markAvailable: MutableState<ShopProductCard?>,
    markDeleted: MutableState<ShopProductCard?>,
    markReal: MutableState<ShopProductCard?>,
    busy: MutableIntState, message: MutableIntState,
    products: MutableState<List<ShopProductCard>>,
    shopOpen: MutableState<Boolean>,
    remove: MutableState<ShopProductCard?>,
    addition: MutableState<ShopProductCard?>,
    replace: MutableState<ShopProductCard?>,
) {
    // markAvailable is cleared here before the action starts and is not passed to shopManageAct,
    // so that helper cannot reset it itself.
    TextButton(onClick = {
        markAvailable.value = null
        scope.shopManageAct(
            markDeleted, markReal, busy, password, message,
            products, shopOpen, remove, addition, replace, {
                // deleteCard is called only from inside this lambda, which leaves when and how it
                // runs to shopManageAct.
                deleteCard(card)
            },
        )
    }) { Text("删除") }
}

@Composable
private fun restoreAnyButton(
    scope: CoroutineScope, password: String, card: ShopProductCard,
    move: MutableState<ShopProductCard?>,
    markDeleted: MutableState<ShopProductCard?>,
    markReal: MutableState<ShopProductCard?>,
    busy: MutableIntState, message: MutableIntState,
    products: MutableState<List<ShopProductCard>>,
    shopOpen: MutableState<Boolean>,
    remove: MutableState<ShopProductCard?>,
    addition: MutableState<ShopProductCard?>,
    replace: MutableState<ShopProductCard?>,
) {
    // Works like the delete button, but clears move instead of markAvailable before handing
    // restoreCard to the same helper.
    TextButton(onClick = {
        move.value = null
        scope.shopManageAct(
            markDeleted, markReal, busy, password, message,
            products, shopOpen, remove, addition, replace, {
                restoreCard(card)
            },
        )
    }) { Text("恢复到全部") }
}
