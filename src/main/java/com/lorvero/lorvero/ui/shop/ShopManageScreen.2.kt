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

// Category chip and the helpers for the product list, the delete and restore dialogs,
// the sheet flag and the reload counter of the shop management screen.
@Composable
private fun allCategoryChip(categoryIndex: MutableIntState) {
    // Index 0 stands for the all category, so this chip is selected only when no other category is
    // chosen.
    CategoryChip("全部", categoryIndex.intValue == 0) { categoryIndex.intValue = 0 }
}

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
    // Items are keyed by id so each row keeps its state when the list changes order. Ids must be
    // unique in the list, because Compose throws on duplicate keys.
    items(products.value, key = { it.id }) { card ->
        ShopProductItem(
            card, scope, password, markAvailable, markDeleted, markReal,
            busy, message, products, shopOpen, move, remove, remap,
            addition, replace,
        )
    }
    // The footer always follows the last product and still shows when the list is empty.
    item { ShopProductFooter() }
}

private fun openSheet(shopOpen: MutableState<Boolean>) {
    shopOpen.value = true
}

private fun clearSelected(markAvailable: MutableState<ShopProductCard?>) {
    markAvailable.value = null
}

@Composable
private fun deleteMessage(card: ShopProductCard) {
    Text("删除「${card.nameZh}」？删除后可在「已删除」里恢复。")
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
    // The selection is cleared before the delete runs, the same as the cancel button, so the
    // action starts with nothing selected.
    TextButton(onClick = {
        markAvailable.value = null
        scope.shopManageAct(
            markDeleted, markReal, busy, password, message,
            products, shopOpen, remove, addition, replace, {
                deleteCard(card)
            },
        )
    }) { Text("删除") }
}

private fun clearDelete(markDeleted: MutableState<ShopProductCard?>) {
    markDeleted.value = null
}

@Composable
private fun dismissSelected(markAvailable: MutableState<ShopProductCard?>) {
    TextButton(onClick = { markAvailable.value = null }) { Text("取消") }
}

private fun clearMove(move: MutableState<ShopProductCard?>) {
    move.value = null
}

@Composable
private fun restoreMessage(card: ShopProductCard) {
    Text("把「${card.nameZh}」恢复到哪里？")
}

@Composable
private fun restoreTargetButton(
    card: ShopProductCard,
    move: MutableState<ShopProductCard?>,
    remap: MutableState<ShopProductCard?>,
) {
    // The card moves from the move state to remap. Clearing move first means the two states never
    // hold the card at once.
    TextButton(onClick = {
        move.value = null
        remap.value = card
    }) { Text("恢复") }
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
    // The move state is cleared before the restore runs, so the action starts with it empty.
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

private fun incrementCounter(load: MutableIntState) {
    // Changing the value is what readers of this counter react to, so each call counts even with
    // nothing else changed.
    load.intValue++
}

private fun closeSheet(shopOpen: MutableState<Boolean>) {
    shopOpen.value = false
}

private fun clearRestore(remove: MutableState<ShopProductCard?>) {
    remove.value = null
}

@Composable
private fun CategoryChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val textColor = if (selected) Color.White else Color(0xFF5B6474)
    val background = if (selected) LorveroRed else Color(0xFFF2F4F7)
    Text(
        text = text,
        color = textColor,
        fontSize = 12.5.sp,
        modifier = Modifier
            .clip(CircleShape)
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 5.dp),
    )
}
