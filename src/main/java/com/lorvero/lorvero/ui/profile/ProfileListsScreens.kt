package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import com.lorvero.lorvero.ui.interpreter.TChatMediaStore
import com.lorvero.lorvero.ui.shop.ShopManageApi
import com.lorvero.lorvero.ui.theme.lorveroRed
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** 个人中心二级页的骨架：标题栏（返回 + 标题）+ 内容列。 */
@Composable
fun ProfilePage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F7F7)).statusBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(48.dp).background(Color.White)) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart),
                content = ProfileListsScreensSingletons.`lambda$1576924382`)
            Text(title, Modifier.align(Alignment.Center), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        content()
    }
}

/** 我的发布。 */
@Composable
fun MyPostsScreen(onBack: () -> Unit, onOpenPostDetail: (type: String, id: Int) -> Unit) =
    ListedItemsPage("我的发布", "/api/v1/app-my-posts.php", "还没有发布", onBack, onOpenPostDetail)

/** 我的收藏。 */
@Composable
fun MyFavoritesScreen(onBack: () -> Unit, onOpenPostDetail: (type: String, id: Int) -> Unit) =
    ListedItemsPage("我的收藏", "/api/v1/app-my-favorites.php", "还没有收藏", onBack, onOpenPostDetail)

@Composable
private fun ListedItemsPage(
    title: String, endpoint: String, emptyText: String,
    onBack: () -> Unit, onOpenPostDetail: (type: String, id: Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val page = remember { mutableIntStateOf(1) }
    val items = remember { mutableStateOf<List<ListedItem>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    LaunchedEffect(endpoint) {
        pagedListLoadAction(endpoint, page, items, hasMore)
        loading.value = false
    }
    ProfilePage(title, onBack) {
        PagedColumn(loading.value, items.value.isEmpty(), emptyText, hasMore.value,
            onMore = {
                if (!loadingMore.value) {
                    loadingMore.value = true
                    scope.launch {
                        try { loadPagedList(endpoint, page, items, hasMore, true) } finally { loadingMore.value = false }
                    }
                }
            }) {
            items(items.value, key = { it.id }) { item ->
                ListedRow(item.title, item.imageUrl, item.price, item.meta, item.statusLabel) {
                    item.numericId?.let { onOpenPostDetail(item.type, it) }
                }
            }
        }
    }
}

/** 我的评论。 */
@Composable
fun MyCommentsScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val page = remember { mutableIntStateOf(1) }
    val items = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        myCommentsLoadAction(page, items, hasMore)
        loading.value = false
    }
    ProfilePage("我的评论", onBack) {
        PagedColumn(loading.value, items.value.isEmpty(), "还没有评论", hasMore.value,
            onMore = {
                if (!loadingMore.value) {
                    loadingMore.value = true
                    scope.launch {
                        try { loadMyComments(page, items, hasMore, true) } finally { loadingMore.value = false }
                    }
                }
            }) {
            items(items.value, key = { it.optInt("id") }) { c ->
                Column(Modifier.fillMaxWidth().padding(top = 8.dp).background(Color.White).padding(14.dp)) {
                    Text(c.optString("content"), color = Color(0xFF1A1A1A), fontSize = 14.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("评论于：" + c.optString("post_content"), color = Color(0xFF999999), fontSize = 12.sp, maxLines = 1)
                    Text(c.optString("time"), color = Color(0xFFBBBBBB), fontSize = 11.sp)
                }
            }
        }
    }
}

/** 浏览历史（本机记录）。 */
@Composable
fun ViewHistoryScreen(onBack: () -> Unit, onOpenPostDetail: (type: String, id: Int) -> Unit) {
    val ctx = LocalContext.current
    val items = remember { mutableStateOf(ViewHistoryStore.all(ctx)) }
    ProfilePage("浏览历史", onBack) {
        if (items.value.isNotEmpty()) {
            Text("清空", Modifier.align(Alignment.End).clickable {
                ViewHistoryStore.clear(ctx); items.value = ViewHistoryStore.all(ctx)
            }.padding(12.dp), color = Color(0xFF666666), fontSize = 13.sp)
        }
        PagedColumn(false, items.value.isEmpty(), "还没有浏览记录", false, onMore = {}) {
            items(items.value, key = { it.optString("key") }) { h ->
                ListedRow(h.optString("title"), h.optString("image_url").ifEmpty { null },
                    h.optString("price").ifEmpty { null }, null, null) {
                    onOpenPostDetail(h.optString("type"), h.optInt("id"))
                }
            }
        }
    }
}

/** 设置：账号与安全、黑名单、翻译聊天存储、商家的店铺显示开关、退出登录。 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onLogoutResult: () -> Unit,
    onBlockedList: () -> Unit,
    onAccountSecurity: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val askLogout = remember { mutableStateOf(false) }
    val storage = remember { mutableStateOf<TChatMediaStore.Stats?>(null) }
    val askClear = remember { mutableStateOf(false) }
    // 已入驻商家：整店显示开关，起始值取自商品管理列表的 qjt_shop_visible。
    val merchant = Graph.auth.user.value?.merchant_status == "approved"
    val shopVisible = remember { mutableStateOf(true) }
    val shopTip = remember { mutableStateOf<String?>(null) }
    val shopBusy = remember { mutableStateOf(false) }
    if (merchant) LaunchedEffect(Unit) {
        val token = Graph.auth.validAccessToken() ?: return@LaunchedEffect
        runCatching { shopVisible.value = ShopManageApi.myList("active", 0, 1, token).shopVisible }
    }
    ProfilePage("设置", onBack) {
        Spacer(Modifier.height(10.dp))
        SettingRow("账号与安全", onAccountSecurity)
        SettingRow("黑名单", onBlockedList)
        SettingRow("翻译聊天存储") { storage.value = TChatMediaStore.stats(ctx) }
        if (merchant) {
            Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("店铺对其他用户显示", Modifier.weight(1f), color = Color(0xFF1A1A1A), fontSize = 15.sp)
                Switch(shopVisible.value, enabled = !shopBusy.value, colors = SwitchDefaults.colors(checkedTrackColor = lorveroRed),
                    onCheckedChange = { want -> shopBusy.value = true; scope.launch { qjtShopToggle(want, shopVisible, shopTip, shopBusy) } })
            }
            shopTip.value?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = Color(0xFF999999), fontSize = 12.sp) }
        }
        Spacer(Modifier.height(20.dp))
        if (Graph.auth.user.value != null) {
            Text("退出登录", Modifier.fillMaxWidth().background(Color.White).clickable { askLogout.value = true }
                .padding(16.dp), color = lorveroRed, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    if (askLogout.value) {
        AlertDialog(
            onDismissRequest = { askLogout.value = false },
            title = ProfileListsScreensSingletons.`lambda$-1363088281`,
            confirmButton = { TextButton(onClick = { askLogout.value = false; scope.launch { logoutAndNotify(onLogoutResult) } },
                content = ProfileListsScreensSingletons.`lambda$519838368`) },
            dismissButton = { TextButton(onClick = { askLogout.value = false }, content = ProfileListsScreensSingletons.`lambda$-1249633246`) },
        )
    }
    storage.value?.let { st ->
        AlertDialog(
            onDismissRequest = { storage.value = null },
            title = ProfileListsScreensSingletons.`lambda$1578931358`,
            text = {
                Text("图片 ${st.imageCount} 个，${TChatMediaStore.sizeLabel(st.imageBytes)}\n" +
                    "语音 ${st.voiceCount} 个，${TChatMediaStore.sizeLabel(st.voiceBytes)}", fontSize = 14.sp)
            },
            confirmButton = { TextButton(onClick = { askClear.value = true }, content = ProfileListsScreensSingletons.`lambda$487297756`) },
            dismissButton = { TextButton(onClick = { storage.value = null }, content = ProfileListsScreensSingletons.`lambda$-968386407`) },
        )
    }
    if (askClear.value) {
        AlertDialog(
            onDismissRequest = { askClear.value = false },
            title = ProfileListsScreensSingletons.`lambda$-362347229`,
            text = ProfileListsScreensSingletons.`lambda$1567883620`,
            confirmButton = { TextButton(onClick = {
                TChatMediaStore.clear(ctx); askClear.value = false; storage.value = TChatMediaStore.stats(ctx)
            }, content = ProfileListsScreensSingletons.`lambda$487297756`) },
            dismissButton = { TextButton(onClick = { askClear.value = false }, content = ProfileListsScreensSingletons.`lambda$52792158`) },
        )
    }
}

@Composable
private fun SettingRow(title: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(Color.White).clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = Color(0xFF1A1A1A), fontSize = 15.sp)
        Text("›", color = Color(0xFFBBBBBB), fontSize = 18.sp)
    }
    Spacer(Modifier.height(1.dp))
}

/** 列表页主体：加载中 / 空 / 列表 + "加载更多"。 */
@Composable
private fun ColumnScope.PagedColumn(
    loading: Boolean, empty: Boolean, emptyText: String, hasMore: Boolean, onMore: () -> Unit,
    rows: androidx.compose.foundation.lazy.LazyListScope.() -> Unit,
) {
    when {
        loading -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            androidx.compose.material3.CircularProgressIndicator(color = lorveroRed)
        }
        empty -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            Text(emptyText, color = Color(0xFF999999), fontSize = 13.sp)
        }
        else -> LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            rows()
            if (hasMore) item {
                Text("加载更多", Modifier.fillMaxWidth().clickable(onClick = onMore).padding(16.dp),
                    color = Color(0xFF666666), fontSize = 13.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            }
        }
    }
}

@Composable
private fun ListedRow(title: String, imageUrl: String?, price: String?, meta: String?, statusLabel: String?, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp).background(Color.White).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFEEEEEE))) {
            if (imageUrl != null) AsyncImage(imageUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Color(0xFF1A1A1A), fontSize = 14.sp, maxLines = 2)
            price?.let { Text(it, color = lorveroRed, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            meta?.let { Text(it, color = Color(0xFF999999), fontSize = 11.sp) }
        }
        statusLabel?.let { Text(it, color = Color(0xFF999999), fontSize = 11.sp) }
    }
}

/** 分页拉取 [endpoint]（page=N）：append 为 false 时从第 1 页重载，true 时取下一页追加。 */
internal suspend fun loadPagedList(
    endpoint: String, page: MutableIntState, items: MutableState<List<ListedItem>>,
    hasMore: MutableState<Boolean>, append: Boolean,
) {
    val next = if (append) page.intValue + 1 else 1
    val o = fetchPage(endpoint, next) ?: return
    val arr = o.optJSONArray("items") ?: JSONArray()
    val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
        ListedItem(it.optString("type"), it.optString("id"), it.optString("title"), it.str("image_url"),
            it.str("price"), it.str("meta"), it.str("status_label"))
    }
    items.value = if (append) items.value + list else list
    page.intValue = next
    hasMore.value = o.optBoolean("has_more")
}

/** 分页拉取我的评论，规则同 [loadPagedList]。 */
internal suspend fun loadMyComments(
    page: MutableIntState, items: MutableState<List<JSONObject>>, hasMore: MutableState<Boolean>, append: Boolean,
) {
    val next = if (append) page.intValue + 1 else 1
    val o = fetchPage("/api/v1/app-my-comments.php", next) ?: return
    val arr = o.optJSONArray("items") ?: JSONArray()
    val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    items.value = if (append) items.value + list else list
    page.intValue = next
    hasMore.value = o.optBoolean("has_more")
}

/** 需登录；失败（含 success=false）返回 null，列表保持不变。 */
private suspend fun fetchPage(endpoint: String, page: Int): JSONObject? {
    val token = Graph.auth.validAccessToken() ?: return null
    return runCatching { JSONObject(Graph.api.get("$endpoint?page=$page", token)) }.getOrNull()
        ?.takeIf { it.optBoolean("success") }
}

// Shared icons, dialog texts and buttons for the profile list screens.
internal object ProfileListsScreensSingletons {
  /**
   * AutoMirrored flips the arrow in right-to-left layouts, so back still points toward the leading
   * edge.
   */
  internal val `lambda$1576924382`:
    @Composable
    (() -> Unit) =
    {
        Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          modifier = Modifier.size(22.dp),
          contentDescription = "返回")
    }

  internal val `lambda$-1363088281`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "退出登录？", fontSize = 16.sp)
    }

  internal val `lambda$519838368`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = lorveroRed, text = "退出")
    }

  /**
   * A gray cancel next to a red confirm keeps the destructive choice visually distinct. The cancel
   * text is repeated in separate vals for each dialog.
   */
  internal val `lambda$-1249633246`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = Color.Gray, text = "取消")
    }

  internal val `lambda$1578931358`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "翻译聊天存储", fontSize = 16.sp)
    }

  internal val `lambda$-968386407`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = Color.Gray, text = "关闭")
    }

  /**
   * This dialog uses a 15sp title and a 13sp message, one step smaller than the 16sp and 14sp of
   * the logout dialog.
   */
  internal val `lambda$-362347229`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "清空本机的聊天图片和语音?", fontSize = 15.sp)
    }

  internal val `lambda$1567883620`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "云端记录不受影响,查看历史时会重新下载", fontSize = 13.sp)
    }

  internal val `lambda$487297756`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = lorveroRed, text = "清空")
    }

  internal val `lambda$52792158`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = Color.Gray, text = "取消")
    }
}

/**
 * 列表中的一项：类型、id、标题，以及可选的图片、价格、附加信息和状态标签。
 */
internal data class ListedItem(
    val type: String,
    val id: String,
    val title: String,
    val imageUrl: String?,
    val price: String?,
    val meta: String?,
    val statusLabel: String?
) {
    /** [id] 中最后一个 '-' 之后的数字；不是数字时为 null。 */
    val numericId: Int?
        get() = id.substringAfterLast('-').toIntOrNull()
}

/** 以 endpoint 与列表状态调用分页加载，最后一个参数为 false */
private suspend fun pagedListLoadAction(
    endpoint: String,
    page: MutableIntState,
    items: MutableState<List<ListedItem>>,
    hasMore: MutableState<Boolean>,
) =
    loadPagedList(endpoint, page, items, hasMore, false)

/**
 * Thin wrapper: forwards the three states with false as last argument.
 */
private suspend fun myCommentsLoadAction(
    page: MutableIntState,
    items: MutableState<List<JSONObject>>,
    hasMore: MutableState<Boolean>,
) =
    loadMyComments(page, items, hasMore, false)

/** 先注销账号、再通知上层 */
private suspend fun logoutAndNotify(onLoggedOut: () -> Unit) {
    Graph.auth.logout()
    // Runs only after logout completes; a throwing logout skips it.
    onLoggedOut()
}
