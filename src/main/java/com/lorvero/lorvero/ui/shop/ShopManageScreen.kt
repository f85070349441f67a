/*
 * Renders a seller's product list split into three segments, each with counts, an optional
 * category filter, dialogs and publish/edit forms. All screen state lives in remembered holders in
 * ShopManageScreen and is passed by reference to top-level helpers, so every helper writes the
 * same state the screen reads. Data comes from ShopManageApi.myList through load, which a
 * LaunchedEffect reruns whenever the segment, category or refresh counter changes. Row and dialog
 * actions go through act, which runs the server call, then reloads from page 1. The publish sheet
 * and edit forms only bump the refresh counter to trigger that reload.
 */
@file:Suppress("PropertyName", "ktlint:standard:function-naming")

package com.lorvero.lorvero.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.theme.lorveroRed
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.ui.theme.LorveroRed
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.launch
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Shop management screen: segment tabs with per-segment counts, an optional category filter row,
 * the product list, a publish button and the dialogs and forms opened from the list.
 */
@Composable
fun ShopManageScreen(onBack: () -> Unit) {
    // Index into tabs. Clicks only set it from forEachIndexed over three labels, so it stays
    // within 0..2.
    val tabIndex = remember { mutableIntStateOf(0) }
    // Order must match the label order in the segment row, because the clicked label's index picks
    // the segment string sent to myList.
    val tabs = listOf("active", "inactive", "deleted")
    val activeTab = tabs[tabIndex.value]
    // Leaves composition and is cancelled whenever the segment changes.
    val tabScope = key(activeTab) { rememberCoroutineScope() }
    // Holds every page loaded so far. A reset load replaces it and a non-reset load appends to it.
    val items = remember { mutableStateOf<List<ShopProductCard>>(emptyList()) }
    // Stored as active, inactive and deleted counts, in that order. A null value shows 0 in every
    // label.
    val counts = remember { mutableStateOf<Triple<Int, Int, Int>?>(Triple(0, 0, 0)) }
    val categoryCounts = remember { mutableStateOf<List<ShopCategoryCount>>(emptyList()) }
    // Category filter sent to myList as is. 0 is the value the first chip selects, and every
    // segment click resets it to 0.
    val activeCategoryId = remember { mutableIntStateOf(0) }
    // Nullable. The banner below shows only when it is exactly false, so null behaves like true.
    val shopVisible = remember { mutableStateOf<Boolean?>(true) }
    // Page number passed to myList. load sets it back to 1 on every reset.
    val page = remember { mutableIntStateOf(1) }
    val hasMore = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    // A non-null card opens the delete dialog for that card, and clearing it closes the dialog.
    val deleteConfirm = remember { mutableStateOf<ShopProductCard?>(null) }
    // A non-null card opens the restore dialog, whose two buttons either open the edit form or
    // restore the product.
    val detail = remember { mutableStateOf<ShopProductCard?>(null) }
    val showPublish = remember { mutableStateOf(false) }
    // Card edited through the plain form.
    val editingProduct = remember { mutableStateOf<ShopProductCard?>(null) }
    // Card edited through the form with isEdit = true, opened only from the restore dialog's
    // confirm button.
    val editingSelfProduct = remember { mutableStateOf<ShopProductCard?>(null) }
    // Its value carries no meaning. Incrementing it only reruns the LaunchedEffect keyed on it.
    val refresh = remember { mutableIntStateOf(0) }
    // Any key change cancels the running load and starts a reset load. A segment click sets the
    // tab and category in one handler, so switching from segment 0 with category 5 to segment 1
    // restarts the effect once, not twice.
    LaunchedEffect(activeTab, activeCategoryId.intValue, refresh.intValue) {
        load(loading, errorText, page, activeTab, activeCategoryId, items, hasMore, counts, categoryCounts, shopVisible, true)
    }
    // The outer Box lets the publish button float over the bottom end of the column.
    Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Box(modifier = Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.TopStart) {
                IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) { ComposableSingletonsShopManageScreenKt.`lambda$13779763`() }
                Text(text = "\u5546\u54c1\u7ba1\u7406", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center))
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Each label pairs a segment text with its count from counts, falling back to 0
                // when counts is null.
                listOf("\u5728\u552e ${counts.value?.first ?: 0}", "\u5df2\u4e0b\u67b6 ${counts.value?.second ?: 0}", "\u5df2\u5220\u9664 ${counts.value?.third ?: 0}").forEachIndexed { idx, label ->
                    Column(modifier = Modifier.weight(1f).clickable { tabIndex.intValue = idx; activeCategoryId.intValue = 0 }.padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The selected segment is bold and black, and the others use medium weight
                        // and gray.
                        Text(text = label, fontSize = 14.sp, fontWeight = if (tabIndex.intValue == idx) FontWeight.Bold else FontWeight.Medium, color = if (tabIndex.intValue == idx) Color.Black else Color.Gray)
                        Spacer(Modifier.height(4.dp))
                        // Unselected segments draw a transparent bar of the same size, so
                        // switching tabs does not shift the text.
                        Box(modifier = Modifier.width(20.dp).height(3.dp).clip(CircleShape).background(if (tabIndex.intValue == idx) lorveroRed else Color.Transparent))
                    }
                }
            }
            HorizontalDivider(color = Color(0xFFF0F0F0))
            // Banner shown only when the server reports the whole shop as hidden.
            if (shopVisible.value == false) {
                Row(modifier = Modifier.fillMaxWidth().background(lorveroRed.copy(alpha = 0.07f)).padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(imageVector = Icons.Filled.VisibilityOff, contentDescription = null, modifier = Modifier.size(14.dp), tint = lorveroRed)
                    Spacer(Modifier.width(7.dp))
                    Text(text = "\u6574\u5e97\u5df2\u4ece\u4fa8\u805a\u901a\u6536\u8d77\uff0c\u5546\u54c1\u6682\u4e0d\u663e\u793a\u7ed9\u5176\u4ed6\u7528\u6237\u3002\u53ef\u5728\u300c\u8bbe\u7f6e\u300d\u91cc\u91cd\u65b0\u5f00\u542f\u3002", color = lorveroRed, fontSize = 11.5.sp, lineHeight = 16.sp)
                }
            }
            // The filter row is omitted when the last response had no category counts.
            if (categoryCounts.value.isNotEmpty()) {
                LazyRow(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 9.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    shopManageScreenCategoryItems(activeCategoryId = activeCategoryId, categoryCounts = categoryCounts)
                }
            }
            // Shows the last failure message. A successful load clears it.
            errorText.value?.let { msg ->
                Text(text = msg, color = lorveroRed, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
            }
            // The spinner replaces the list only while nothing is loaded yet. During a reload with
            // existing items, the old list stays visible.
            if (loading.value && items.value.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = lorveroRed) }
            } else if (items.value.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The empty-state text depends on the segment, and any segment other than
                    // active or inactive uses the last text.
                    val emptyText = when (activeTab) { "active" -> "\u8fd8\u6ca1\u6709\u5728\u552e\u5546\u54c1"; "inactive" -> "\u6ca1\u6709\u5df2\u4e0b\u67b6\u7684\u5546\u54c1"; else -> "\u56de\u6536\u7ad9\u662f\u7a7a\u7684" }
                    Text(text = emptyText, color = Color.Gray, fontSize = 14.sp)
                }
            } else {
                // Each row receives every state holder, so row actions can call act and open
                // dialogs without going back through the screen.
                LazyColumn(modifier = Modifier.fillMaxSize(), content = { shopManageScreenListContent(items, tabScope, activeTab, editingProduct, loading, errorText, page, activeCategoryId, hasMore, counts, categoryCounts, shopVisible, deleteConfirm, detail) })
            }
        }
        // Clipping to a circle before the background and the click gives a pill-shaped button
        // whose padded area is the touch target. It only raises showPublish.
        Row(modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 28.dp).clip(CircleShape).background(Color(0xFFE05A25)).clickable { showPublish.value = true }.padding(horizontal = 18.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
            Spacer(Modifier.width(5.dp))
            Text(text = "\u53d1\u5e03\u5546\u54c1", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    // The dialog stays open while deleteConfirm holds a card. The confirm button clears it before
    // starting the delete.
    deleteConfirm.value?.let { card ->
        AlertDialog(
            onDismissRequest = { deleteConfirm.value = null },
            confirmButton = { shopManageScreenDelete(tabScope, activeTab, card, deleteConfirm, loading, errorText, page, activeCategoryId, items, hasMore, counts, categoryCounts, shopVisible) },
            dismissButton = { shopManageScreenDismiss(deleteConfirm) },
            title = { shopManageScreenDeleteTitle() },
            text = { shopManageScreenDeleteText(card) }
        )
    }
    // Restore dialog. Confirm hands the card to the self-edit form, and dismiss restores the
    // product directly through restoreProduct.
    detail.value?.let { card ->
        AlertDialog(
            onDismissRequest = { detail.value = null },
            confirmButton = { shopManageScreenConfirm(card, detail, editingSelfProduct) },
            dismissButton = { shopManageScreenDetailAction(tabScope, activeTab, card, detail, loading, errorText, page, activeCategoryId, items, hasMore, counts, categoryCounts, shopVisible) },
            title = { shopManageScreenDetailTitle() },
            text = { shopManageScreenDetail(card) }
        )
    }
    if (showPublish.value) {
        // A successful publish bumps refresh so the current segment reloads from page 1.
        ShopPublishSheet(onPublished = { refresh.intValue++ }, onDismiss = { showPublish.value = false })
    }
    // Submitting bumps refresh to reload the list. Only onCancel clears the card held for this
    // form.
    editingProduct.value?.let { card ->
        ShopPublishForm(card = card, onSubmit = { refresh.intValue++ }, onCancel = { editingProduct.value = null })
    }
    // Same form as above with isEdit = true, fed from editingSelfProduct.
    editingSelfProduct.value?.let { card ->
        ShopPublishForm(card = card, isEdit = true, onSubmit = { refresh.intValue++ }, onCancel = { editingSelfProduct.value = null })
    }
}

/** Loads one page of the segment; reset starts again from page 1 and replaces the list. */
internal suspend fun load(
    loading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    page: MutableIntState,
    segment: String,
    activeCategoryId: MutableIntState,
    items: MutableState<List<ShopProductCard>>,
    hasMore: MutableState<Boolean>,
    counts: MutableState<Triple<Int, Int, Int>?>,
    categoryCounts: MutableState<List<ShopCategoryCount>>,
    shopVisible: MutableState<Boolean?>,
    reset: Boolean,
) {
    // Done before the request, so a reset always asks myList for page 1.
    if (reset) page.intValue = 1
    // The finally block clears this flag on success, failure and cancellation alike.
    loading.value = true
    try {
        // With no valid token, error throws an IllegalStateException, which the generic catch
        // turns into errorText.
        val token = Graph.auth.validAccessToken() ?: error("\u8bf7\u5148\u767b\u5f55")
        val result = ShopManageApi.myList(segment, activeCategoryId.intValue, page.intValue, token)
        // For example, 20 loaded items plus a non-reset page of 20 gives 40, while a reset keeps
        // only the new 20.
        items.value = if (reset) result.items else items.value + result.items
        hasMore.value = result.hasMore
        // Counts are refreshed on every page, so the segment labels track the server after each
        // action.
        counts.value = Triple(result.activeCount, result.inactiveCount, result.deletedCount)
        categoryCounts.value = result.categoryCounts
        shopVisible.value = result.shopVisible
        errorText.value = null
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        // If the exception has no message, this sets errorText to null and no error text is shown.
        errorText.value = e.message
    } finally {
        loading.value = false
    }
}

/** Runs one product action with a fresh token, then reloads the list from page 1. */
internal fun act(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    page: MutableIntState,
    segment: String,
    activeCategoryId: MutableIntState,
    items: MutableState<List<ShopProductCard>>,
    hasMore: MutableState<Boolean>,
    counts: MutableState<Triple<Int, Int, Int>?>,
    categoryCounts: MutableState<List<ShopCategoryCount>>,
    shopVisible: MutableState<Boolean?>,
    block: suspend (String) -> Unit,
) {
    // Runs in the scope passed in, which the screen gives as tabScope, so the launch is cancelled
    // when the segment changes.
    scope.launch {
        try {
            // The token lookup and the server call finish even if tabScope is cancelled midway, so
            // a started delete or restore is not abandoned half done.
            withContext(NonCancellable) {
                val token = Graph.auth.validAccessToken() ?: error("\u8bf7\u5148\u767b\u5f55")
                block(token)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the list is not reloaded, and only the message is shown.
            errorText.value = e.message
            return@launch
        }
        // If the segment changed while the block ran, the coroutine stops here. This keeps a
        // reload of the old segment from overwriting the new segment's items and counts.
        ensureActive()
        // A reset reload, so the changed product leaves or joins the visible list and the counts
        // update.
        load(loading, errorText, page, segment, activeCategoryId, items, hasMore, counts, categoryCounts, shopVisible, true)
    }
}

/**
 * Emits the all chip first, then one item per category, with keys and content types from
 * ShopCategoryItemsKey and ShopCategoryItemsContentType built over the same list.
 */
private fun LazyListScope.shopManageScreenCategoryItems(
    activeCategoryId: MutableIntState,
    categoryCounts: MutableState<List<ShopCategoryCount>>,
) {
    item { allCategoryChip(activeCategoryId) }
    // Read once, so the item count, keys and content all come from the same snapshot even if the
    // state changes during composition.
    val list = categoryCounts.value
    items(
        list.size,
        key = ShopCategoryItemsKey({ it.id }, list),
        contentType = ShopCategoryItemsContentType(ShopCategoryItemsNoKey, list),
    ) { ShopCategoryItemContent(list, activeCategoryId)(this, it) }
}

private fun LazyListScope.shopManageScreenListContent(
    items: MutableState<List<ShopProductCard>>,
    scope: CoroutineScope,
    activeTab: String,
    editingProduct: MutableState<ShopProductCard?>,
    loading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    page: MutableIntState,
    activeCategoryId: MutableIntState,
    hasMore: MutableState<Boolean>,
    counts: MutableState<Triple<Int, Int, Int>?>,
    categoryCounts: MutableState<List<ShopCategoryCount>>,
    shopVisible: MutableState<Boolean?>,
    deleteConfirm: MutableState<ShopProductCard?>,
    detail: MutableState<ShopProductCard?>,
) {
    // Same single-snapshot read as in the category row, so size, keys and rows stay consistent.
    val list = items.value
    items(
        list.size,
        key = ShopProductItemsKey({ it.id }, list),
        contentType = ShopProductItemsContentType(ShopProductItemsNoKey, list),
    ) {
        ShopProductItemContent(
            list, scope, activeTab, editingProduct, loading, errorText, page, activeCategoryId,
            items, hasMore, counts, categoryCounts, shopVisible, deleteConfirm, detail,
        )(this, it)
    }
    // A 90 dp trailing spacer lets the last row scroll clear of the floating publish button.
    item(content = ComposableSingletonsShopManageScreenKt.`lambda$1900045446`)
}

@Composable
private fun shopManageScreenDelete(
    scope: CoroutineScope, activeTab: String, card: ShopProductCard,
    deleteConfirm: MutableState<ShopProductCard?>, loading: MutableState<Boolean>,
    errorText: MutableState<String?>, page: MutableIntState, activeCategoryId: MutableIntState,
    items: MutableState<List<ShopProductCard>>, hasMore: MutableState<Boolean>,
    counts: MutableState<Triple<Int, Int, Int>?>, categoryCounts: MutableState<List<ShopCategoryCount>>,
    shopVisible: MutableState<Boolean?>,
) {
    // The dialog is closed before act launches, so it does not stay open while the delete runs.
    // Failures surface through errorText.
    TextButton(onClick = {
        deleteConfirm.value = null
        act(scope, loading, errorText, page, activeTab, activeCategoryId, items, hasMore, counts, categoryCounts, shopVisible) { deleteProduct(card, it) }
    }, content = ComposableSingletonsShopManageScreenKt.`lambda$_442818380`)
}

@Composable
private fun shopManageScreenDismiss(deleteConfirm: MutableState<ShopProductCard?>) {
    // Only closes the dialog and starts no action.
    TextButton(onClick = { deleteConfirm.value = null }, content = ComposableSingletonsShopManageScreenKt.`lambda$205774390`)
}

@Composable
private fun shopManageScreenDeleteTitle() = ComposableSingletonsShopManageScreenKt.`lambda$_810974085`()

/**
 * The body names the product by nameZh.
 */
@Composable
private fun shopManageScreenDeleteText(card: ShopProductCard) = deleteMessage(card)

@Composable
private fun shopManageScreenConfirm(
    card: ShopProductCard,
    detail: MutableState<ShopProductCard?>,
    editingSelfProduct: MutableState<ShopProductCard?>,
) {
    // Closing the restore dialog and opening the self-edit form happen in one click handler, so
    // one recomposition swaps them.
    TextButton(onClick = {
        detail.value = null
        editingSelfProduct.value = card
    }, content = ComposableSingletonsShopManageScreenKt.`lambda$_978472291`)
}

@Composable
private fun shopManageScreenDetailAction(
    scope: CoroutineScope, activeTab: String, card: ShopProductCard,
    detail: MutableState<ShopProductCard?>, loading: MutableState<Boolean>,
    errorText: MutableState<String?>, page: MutableIntState, activeCategoryId: MutableIntState,
    items: MutableState<List<ShopProductCard>>, hasMore: MutableState<Boolean>,
    counts: MutableState<Triple<Int, Int, Int>?>, categoryCounts: MutableState<List<ShopCategoryCount>>,
    shopVisible: MutableState<Boolean?>,
) {
    // Restores through restoreProduct inside act, then reloads the current segment from page 1.
    TextButton(onClick = {
        detail.value = null
        act(scope, loading, errorText, page, activeTab, activeCategoryId, items, hasMore, counts, categoryCounts, shopVisible) { restoreProduct(card, it) }
    }, content = ComposableSingletonsShopManageScreenKt.`lambda$_451078241`)
}

@Composable
private fun shopManageScreenDetailTitle() = ComposableSingletonsShopManageScreenKt.`lambda$1706180772`()

@Composable
private fun shopManageScreenDetail(card: ShopProductCard) = restoreMessage(card)

// Category chip and the helpers for the product list, the delete and restore dialogs,
// the sheet flag and the reload counter of the shop management screen.
@Composable
private fun allCategoryChip(categoryIndex: MutableIntState) {
    // Selected when the filter is 0. Clicking it sets 0, which reruns the screen's LaunchedEffect
    // when the value actually changes.
    CategoryChip("全部", categoryIndex.intValue == 0) { categoryIndex.intValue = 0 }
}


private fun openSheet(shopOpen: MutableState<Boolean>) {
    shopOpen.value = true
}

private fun clearSelected(markAvailable: MutableState<ShopProductCard?>) {
    markAvailable.value = null
}

@Composable
private fun deleteMessage(card: ShopProductCard) {
    // Uses nameZh as is, with no fallback for an empty name.
    Text("删除「${card.nameZh}」？删除后可在「已删除」里恢复。")
}


private fun clearDelete(markDeleted: MutableState<ShopProductCard?>) {
    markDeleted.value = null
}

@Composable
private fun dismissSelected(markAvailable: MutableState<ShopProductCard?>) {
    // Only clears the holder, so any dialog gated on it closes.
    TextButton(onClick = { markAvailable.value = null }) { Text("取消") }
}

private fun clearMove(move: MutableState<ShopProductCard?>) {
    move.value = null
}

@Composable
private fun restoreMessage(card: ShopProductCard) {
    // Interpolates nameZh into the restore question shown in the restore dialog.
    Text("把「${card.nameZh}」恢复到哪里？")
}

@Composable
private fun restoreTargetButton(
    card: ShopProductCard,
    move: MutableState<ShopProductCard?>,
    remap: MutableState<ShopProductCard?>,
) {
    // Clears one holder and fills the other in the same handler, so one dialog hands its card
    // straight to the next.
    TextButton(onClick = {
        move.value = null
        remap.value = card
    }) { Text("恢复") }
}


private fun incrementCounter(load: MutableIntState) {
    // Any effect keyed on this counter reruns after each increment.
    load.intValue++
}

private fun closeSheet(shopOpen: MutableState<Boolean>) {
    shopOpen.value = false
}

private fun clearRestore(remove: MutableState<ShopProductCard?>) {
    remove.value = null
}

@Composable
internal fun CategoryChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Selected chips use white text on LorveroRed, and others use dark gray text on a light gray
    // fill.
    val textColor = if (selected) Color.White else Color(0xFF5B6474)
    val background = if (selected) LorveroRed else Color(0xFFF2F4F7)
    // Clipping before background gives the pill shape, and clickable before padding makes the
    // padded area part of the touch target.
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

@Composable
internal fun ProductRow(
    card: ShopProductCard,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onQjtToggle: () -> Unit,
    onDelete: () -> Unit,
    onRestore: () -> Unit,
) {
    // Menu state is local to each row, and every menu item closes the menu after calling its
    // callback.
    var menuExpanded by remember { mutableStateOf(false) }

    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null or empty image URL shows a gray placeholder of the same 72 dp size, so rows keep
        // equal height.
        if (!card.image.isNullOrEmpty()) {
            AsyncImage(card.image, null, modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
        } else {
            Box(Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF2F2F2)))
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(card.nameZh, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge appears only on active products whose qjtVisible is false.
                if (card.status == "active" && !card.qjtVisible) {
                    Text("侨聚通已收起", color = lorveroRed, fontSize = 10.sp, modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(lorveroRed.copy(alpha = 0.1f)).padding(horizontal = 5.dp, vertical = 1.5.dp))
                    Spacer(Modifier.width(6.dp))
                }
                // The spacer sits inside let, so an absent or empty modelNo leaves no gap.
                card.modelNo?.takeIf { it.isNotEmpty() }?.let { Text(it, color = Color(0xFFB0B6BF), fontSize = 10.5.sp); Spacer(Modifier.width(6.dp)) }
                card.packText?.let { Text(it, color = Color.Gray, fontSize = 10.5.sp) }
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(card.priceText, color = lorveroRed, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The sales count appears only when it is above zero.
                if (card.saleCount > 0) { Spacer(Modifier.width(8.dp)); Text("已售${card.saleCount}", color = Color(0xFFB0B6BF), fontSize = 10.5.sp) }
            }
        }
        Box {
            IconButton(onClick = { menuExpanded = true }) { Icon(Icons.Default.MoreVert, null) }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                // Deleted products offer only restore and edit. Every other status gets edit, the
                // status toggle, the visibility toggle and delete.
                if (card.status == "deleted") {
                    DropdownMenuItem(text = { Text("恢复商品") }, onClick = { onRestore(); menuExpanded = false })
                    DropdownMenuItem(text = { Text("编辑") }, onClick = { onEdit(); menuExpanded = false })
                } else {
                    DropdownMenuItem(text = { Text("编辑") }, onClick = { onEdit(); menuExpanded = false })
                    // The toggle label depends only on whether status is "active", so any
                    // non-active status gets the second label.
                    DropdownMenuItem(text = { Text(if (card.status == "active") "下架" else "上架") }, onClick = { onToggle(); menuExpanded = false })
                    // The label flips with qjtVisible, and onQjtToggle decides what the toggle
                    // actually does.
                    DropdownMenuItem(text = { Text(if (card.qjtVisible) "收起侨聚通" else "显示侨聚通") }, onClick = { onQjtToggle(); menuExpanded = false })
                    DropdownMenuItem(text = { Text("删除", color = lorveroRed) }, onClick = { onDelete(); menuExpanded = false })
                }
            }
        }
    }
}

// Shared composable lambdas used by the shop management screen.
internal object ComposableSingletonsShopManageScreenKt {
  /**
   * Footer spacer appended after the product rows so the floating publish button does not cover
   * the last row.
   */
  internal val `lambda$1900045446`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(90.dp))
  }

  /**
   * The delete label is tinted LorveroRed to set it apart from neutral labels such as cancel. The
   * RowScope value below shows the same text for row-based slots.
   */
  internal val `lambda$_31690527`: @Composable () -> Unit = {
    Text(
            text = "删除",
            color = LorveroRed
        )
  }

  /**
   * Label of the delete dialog's dismiss button.
   */
  internal val `lambda$205774390`: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  /**
   * Label of the restore dialog's confirm button, which opens the self-edit form.
   */
  internal val `lambda$_978472291`: @Composable RowScope.() -> Unit = {
    Text(text = "恢复到在售（先核对信息）")
  }

  /**
   * Label of the restore dialog's dismiss button, which restores the product through
   * restoreProduct.
   */
  internal val `lambda$_451078241`: @Composable RowScope.() -> Unit = {
    Text(text = "恢复到已下架")
  }

  /**
   * Delete button label tinted LorveroRed, used by shopManageScreenDelete.
   */
  internal val `lambda$_442818380`: @Composable RowScope.() -> Unit = {
    Text(
                text = "删除",
                color = LorveroRed
            )
  }

  /**
   * Title of the delete dialog.
   */
  internal val `lambda$_810974085`: @Composable () -> Unit = {
    Text(text = "删除商品")
  }

  /**
   * Back arrow for the top bar. The auto-mirrored icon flips in right-to-left layouts, and its
   * content description is read by accessibility services.
   */
  internal val `lambda$13779763`: @Composable () -> Unit = {
    Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(22.dp)
        )
  }

  internal val `lambda$_1415882528`: @Composable () -> Unit = {
    Text(text = "恢复")
  }

  /**
   * Title of the restore dialog.
   */
  internal val `lambda$1706180772`: @Composable () -> Unit = {
    Text(text = "恢复商品")
  }

  internal val `lambda$_1531528855`: @Composable () -> Unit = {
    Text(text = "编辑")
  }

  /**
   * Gray 20 dp overflow icon with a content description for accessibility services.
   */
  internal val `lambda$2124584412`: @Composable () -> Unit = {
    Icon(
                    imageVector = Icons.Filled.MoreVert,
                    contentDescription = "更多",
                    modifier = Modifier.size(20.dp),
                    tint = Color.Gray
                )
  }
}
