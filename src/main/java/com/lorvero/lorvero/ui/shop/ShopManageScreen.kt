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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.theme.lorveroRed

/**
 * Shop management screen: segment tabs with per-segment counts, an optional category filter row,
 * the product list, a publish button and the dialogs and forms opened from the list.
 */
@Composable
fun ShopManageScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val tabIndex = remember { mutableIntStateOf(0) }
    val tabs = listOf("active", "inactive", "deleted")
    // tabIndex only ever holds 0..2 from the label row, so this lookup stays in bounds.
    val activeTab = tabs[tabIndex.value]
    val items = remember { mutableStateOf<List<ShopProductCard>>(emptyList()) }
    // The order is first = active, second = inactive, third = deleted. It must match the tab order
    // in tabs and in the label row.
    val counts = remember { mutableStateOf(Triple(0, 0, 0)) }
    val categoryCounts = remember { mutableStateOf<List<ShopCategoryCount>>(emptyList()) }
    val activeCategoryId = remember { mutableIntStateOf(0) }
    val shopVisible = remember { mutableStateOf(true) }
    val page = remember { mutableIntStateOf(1) }
    val hasMore = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val deleteConfirm = remember { mutableStateOf<ShopProductCard?>(null) }
    val detail = remember { mutableStateOf<ShopProductCard?>(null) }
    val showPublish = remember { mutableStateOf(false) }
    val editingProduct = remember { mutableStateOf<ShopProductCard?>(null) }
    val editingSelfProduct = remember { mutableStateOf<ShopProductCard?>(null) }
    // Bumping this counter is the only way to reload without changing segment or category. Publish
    // and both edit forms increment it on submit.
    val refresh = remember { mutableIntStateOf(0) }
    // Keyed on segment, category and refresh, so changing any of them restarts this effect and
    // cancels a load still in flight. Tab and category writes made in one click cause a single
    // restart, not two.
    LaunchedEffect(activeTab, activeCategoryId.intValue, refresh.intValue) {
        shopManageScreenLoad(loading, errorText, page, activeTab, activeCategoryId, items, hasMore, counts, categoryCounts, shopVisible, true)
    }
    Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Box(modifier = Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.TopStart) {
                IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) { ShopManageScreenIcons.back() }
                Text(text = "\u5546\u54c1\u7ba1\u7406", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center))
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Switching segment also resets the category to 0. Otherwise a filter chosen in
                // one segment would carry into the next.
                listOf("\u5728\u552e ${counts.value.first}", "\u5df2\u4e0b\u67b6 ${counts.value.second}", "\u5df2\u5220\u9664 ${counts.value.third}").forEachIndexed { idx, label ->
                    Column(modifier = Modifier.weight(1f).clickable { tabIndex.intValue = idx; activeCategoryId.intValue = 0 }.padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = label, fontSize = 14.sp, fontWeight = if (tabIndex.intValue == idx) FontWeight.Bold else FontWeight.Medium, color = if (tabIndex.intValue == idx) Color.Black else Color.Gray)
                        Spacer(Modifier.height(4.dp))
                        Box(modifier = Modifier.width(20.dp).height(3.dp).clip(CircleShape).background(if (tabIndex.intValue == idx) lorveroRed else Color.Transparent))
                    }
                }
            }
            HorizontalDivider(color = Color(0xFFF0F0F0))
            // Shown whenever the loaded shop visibility is false, independent of the segment or
            // list contents.
            if (!shopVisible.value) {
                Row(modifier = Modifier.fillMaxWidth().background(lorveroRed.copy(alpha = 0.07f)).padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(imageVector = Icons.Filled.VisibilityOff, contentDescription = null, modifier = Modifier.size(14.dp), tint = lorveroRed)
                    Spacer(Modifier.width(7.dp))
                    Text(text = "\u6574\u5e97\u5df2\u4ece\u4fa8\u805a\u901a\u6536\u8d77\uff0c\u5546\u54c1\u6682\u4e0d\u663e\u793a\u7ed9\u5176\u4ed6\u7528\u6237\u3002\u53ef\u5728\u300c\u8bbe\u7f6e\u300d\u91cc\u91cd\u65b0\u5f00\u542f\u3002", color = lorveroRed, fontSize = 11.5.sp, lineHeight = 16.sp)
                }
            }
            // The filter row is hidden when the last load returned no category counts, so an empty
            // LazyRow never takes up space.
            if (categoryCounts.value.isNotEmpty()) {
                LazyRow(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 9.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    shopManageScreenCategoryItems(activeCategoryId = activeCategoryId, categoryCounts = categoryCounts)
                }
            }
            errorText.value?.let { msg ->
                Text(text = msg, color = lorveroRed, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
            }
            // The spinner shows only while nothing is on screen yet. Once items exist, a load
            // keeps the list visible instead of blanking it. This check must come before the empty
            // check, or a first load would flash the empty text.
            if (loading.value && items.value.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = lorveroRed) }
            } else if (items.value.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The else branch covers "deleted", the only other tab value.
                    val emptyText = when (activeTab) { "active" -> "\u8fd8\u6ca1\u6709\u5728\u552e\u5546\u54c1"; "inactive" -> "\u6ca1\u6709\u5df2\u4e0b\u67b6\u7684\u5546\u54c1"; else -> "\u56de\u6536\u7ad9\u662f\u7a7a\u7684" }
                    Text(text = emptyText, color = Color.Gray, fontSize = 14.sp)
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize(), content = { shopManageScreenListContent(items, scope, activeTab, editingProduct, loading, errorText, page, activeCategoryId, hasMore, counts, categoryCounts, shopVisible, deleteConfirm, detail) })
            }
        }
        // Declared after the Column inside the same Box, so it draws over the list at the
        // bottom-end corner rather than taking layout space.
        Row(modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 28.dp).clip(CircleShape).background(Color(0xFFE05A25)).clickable { showPublish.value = true }.padding(horizontal = 18.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
            Spacer(Modifier.width(5.dp))
            Text(text = "\u53d1\u5e03\u5546\u54c1", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    // The dialogs sit outside the Box and show whenever their state is non-null. Dismissing one
    // clears only its own state.
    deleteConfirm.value?.let { card ->
        AlertDialog(
            onDismissRequest = { deleteConfirm.value = null },
            confirmButton = { shopManageScreenDelete(scope, activeTab, card, deleteConfirm, loading, errorText, page, activeCategoryId, items, hasMore, counts, categoryCounts, shopVisible) },
            dismissButton = { shopManageScreenDismiss(deleteConfirm) },
            title = { shopManageScreenDeleteTitle() },
            text = { shopManageScreenDeleteText(card) }
        )
    }
    detail.value?.let { card ->
        AlertDialog(
            onDismissRequest = { detail.value = null },
            confirmButton = { shopManageScreenConfirm(card, detail, editingSelfProduct) },
            dismissButton = { shopManageScreenDetailAction(scope, activeTab, card, detail, loading, errorText, page, activeCategoryId, items, hasMore, counts, categoryCounts, shopVisible) },
            title = { shopManageScreenDetailTitle() },
            text = { shopManageScreenDetail(card) }
        )
    }
    if (showPublish.value) {
        // Only onDismiss clears showPublish. A successful publish triggers a reload through
        // refresh.
        ShopPublishSheet(onPublished = { refresh.intValue++ }, onDismiss = { showPublish.value = false })
    }
    // editingProduct is set from the list content and opens the form without isEdit. Only onCancel
    // clears it.
    editingProduct.value?.let { card ->
        ShopPublishForm(card = card, onSubmit = { refresh.intValue++ }, onCancel = { editingProduct.value = null })
    }
    editingSelfProduct.value?.let { card ->
        ShopPublishForm(card = card, isEdit = true, onSubmit = { refresh.intValue++ }, onCancel = { editingSelfProduct.value = null })
    }
}
