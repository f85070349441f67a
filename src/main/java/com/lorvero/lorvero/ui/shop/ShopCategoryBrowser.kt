package com.lorvero.lorvero.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.ui.theme.lorveroRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Public shop browser: category rail on the left, that category's products on the right. The
 * first category is active at the start; switching clears the list and reloads page 1.
 */
@Composable
fun ShopCategoryBrowser(
    userId: Int,
    categories: List<ShopCategory>,
    onOpenProduct: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val activeId = remember { mutableIntStateOf(categories.firstOrNull()?.id ?: 0) }
    val items = remember { mutableStateOf<List<ShopProductCard>>(emptyList()) }
    val page = remember { mutableIntStateOf(1) }
    val hasMore = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    LaunchedEffect(userId, activeId.intValue) {
        loadShopCategoryPage(loading, activeId, userId, page, items, hasMore)
    }
    val openCard = remember(onOpenProduct) { { card: ShopProductCard -> ProductOpenAction(onOpenProduct, card)() } }
    Row(modifier.fillMaxSize()) {
        LazyColumn(Modifier.width(88.dp).fillMaxHeight().background(Color(0xFFF5F6F8))) {
            items(
                categories.size,
                key = CategoryTabItemsKeyAdapter({ it.id }, categories),
                contentType = CategoryTabItemsTypeAdapter(CategoryTabItemsNullType, categories),
            ) { with(CategoryTabItemsContent(categories, activeId, items)) { invoke(it) } }
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            val list = items.value
            if (list.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (loading.value) CircularProgressIndicator(color = lorveroRed)
                    else Text("\u6682\u65e0\u5546\u54c1", color = Color.Gray, fontSize = 14.sp)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    items(list.size, key = { list[it].id }) {
                        ShopCategoryBrowserItemContent(list, openCard, activeId, userId, hasMore, loading, items, page)(this, it)
                    }
                }
            }
        }
    }
}

/** Loads the active category's page; append adds it to the list, otherwise it replaces it. */
internal suspend fun shopCategoryBrowserLoad(
    loading: MutableState<Boolean>,
    activeId: MutableIntState,
    userId: Int,
    page: MutableIntState,
    items: MutableState<List<ShopProductCard>>,
    hasMore: MutableState<Boolean>,
    append: Boolean,
) {
    val category = activeId.intValue
    val next = if (append) page.intValue + 1 else 1
    loading.value = true
    try {
        val result = ShopManageApi.userProducts(userId, categoryId = category, page = next)
        // A page that arrives after a switch to another category belongs to no list on screen.
        if (activeId.intValue != category) return
        items.value = if (append) items.value + result.items else result.items
        page.intValue = next
        hasMore.value = result.hasMore
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        hasMore.value = false
    } finally {
        if (activeId.intValue == category) loading.value = false
    }
}

/**
 * LaunchedEffect block that loads the next page of the active category. The caller composes it
 * only while nothing loads, so setting `loading` takes it out of composition: the page is fetched
 * outside that cancellation, and an effect that starts while one loads asks for nothing.
 */
internal fun ShopLoadMoreEffect(
    loading: MutableState<Boolean>,
    activeId: MutableIntState,
    userId: Int,
    page: MutableIntState,
    items: MutableState<List<ShopProductCard>>,
    hasMore: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    if (!loading.value) withContext(NonCancellable) {
        shopCategoryBrowserLoad(loading, activeId, userId, page, items, hasMore, append = true)
    }
}

/** Public product row: image, name, pack size, price and sold count. */
@Composable
fun ShopProductRowCard(item: ShopProductCard, onOpen: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(10.dp), verticalAlignment = Alignment.Top) {
        if (!item.image.isNullOrEmpty()) {
            AsyncImage(item.image, null, modifier = Modifier.size(80.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
        } else {
            Box(Modifier.size(80.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF2F2F2)))
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(item.nameZh, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            item.packText?.let { Text(it, color = Color.Gray, fontSize = 11.sp) }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.priceText, color = lorveroRed, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                if (item.saleCount > 0) { Spacer(Modifier.width(8.dp)); Text("\u5df2\u552e${item.saleCount}", color = Color(0xFFB0B6BF), fontSize = 11.sp) }
            }
        }
    }
}

/**
 * Binds one product card to the open callback so a click passes only that card's id.
 */
private class ProductOpenAction(
    private val onOpenProduct: (Int) -> Unit,
    private val product: ShopProductCard,
) : () -> Unit {
    override fun invoke() {
        onOpenProduct(product.id)
    }
}
