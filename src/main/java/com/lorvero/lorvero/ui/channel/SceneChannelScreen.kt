package com.lorvero.lorvero.ui.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.home.FeedItem
import com.lorvero.lorvero.ui.home.FeedPage
import com.lorvero.lorvero.ui.publish.GroupedPickerSheet
import com.lorvero.lorvero.ui.publish.ItemTypePickerSheet
import com.lorvero.lorvero.ui.publish.ListPickerSheet
import com.lorvero.lorvero.ui.publish.PublishApi
import com.lorvero.lorvero.ui.publish.PublishOptions
import com.lorvero.lorvero.ui.publish.SceneCategory
import com.lorvero.lorvero.ui.theme.LorveroRed
import java.net.URLEncoder
import java.util.WeakHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/** The scene channel list path; `module` is the channel's list key. */
private const val CHANNEL_FEED_PATH = "/api/v1/app-channel-feed.php"

/** Fresh loads started per list; a page whose list has since started over is dropped. */
private val listStarts = WeakHashMap<MutableState<List<FeedItem>>, Int>()

/**
 * 场景频道：标题栏（搜索/发布）、Tab、筛选按钮，列表或瀑布流，滚到底加载下一页，点条目进详情。
 * [params] 是 resolveChannel 给的预设：能对上筛选项的作为初值，其余原样带进查询。
 */
@Composable
fun SceneChannelScreen(
    config: ChannelConfig,
    params: Map<String, String>,
    onBack: () -> Unit,
    onOpenDetail: (String, Int) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenPublish: () -> Unit,
) {
    // A preset direction picks the tab that carries it; 0 otherwise.
    val tabIndex = remember {
        mutableStateOf(config.tabs.indexOfFirst { t -> params["direction"]?.let { t.params["direction"] == it } == true }.coerceAtLeast(0))
    }
    val currentTab = config.tabs.getOrNull(tabIndex.value) ?: ChannelTab(config.title)
    val currentKey = currentTab.key ?: config.listKey
    val filters = currentTab.filters ?: config.filters
    val cardStyle = currentTab.card ?: config.cardStyle

    val position = remember { mutableStateOf(params["position"]) }
    val positionGroup = remember { mutableStateOf(params["position_group"]?.let { it to it }) }
    val jobType = remember { mutableStateOf(JOB_TYPES.firstOrNull { it.first == params["job_type"] }) }
    val companyType = remember { mutableStateOf(COMPANY_TYPES.firstOrNull { it.first == params["company_type"] }) }
    val housingCat = remember { mutableStateOf<SceneCategory?>(null) }
    val itemType = remember { mutableStateOf(params["item_type"]) }
    val itemGroup = remember { mutableStateOf(params["item_group"]?.let { it to it }) }
    val serviceType = remember { mutableStateOf(params["service_type"]) }
    val serviceGroup = remember { mutableStateOf(params["service_group"]?.let { it to it }) }
    val productCat = remember { mutableStateOf<Pair<Int, String>?>(null) }
    val estado = remember { mutableStateOf(params["estado"]) }
    val activeQuery = remember { mutableStateOf(params["q"] ?: "") }
    val seeded = setOf("direction", "position", "position_group", "job_type", "company_type", "item_type", "item_group",
        "service_type", "service_group", "estado", "q")
    val presetLeftover = remember { mutableStateOf(params.filterKeys { it !in seeded }) }
    val cursor = remember { mutableStateOf<String?>(null) }
    val items = remember { mutableStateOf<List<FeedItem>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(true) }
    val loaded = remember { mutableStateOf(false) }
    val options = remember { mutableStateOf<PublishOptions?>(null) }
    val housingCats = remember { mutableStateOf<List<SceneCategory>>(emptyList()) }
    val picking = remember { mutableStateOf<FilterKind?>(null) }

    LaunchedEffect(Unit) {
        options.value = runCatching { PublishApi.options() }.getOrNull()
        housingCats.value = runCatching { PublishApi.scenes() }.getOrDefault(emptyList())
            .firstOrNull { it.slug == "housing" }?.categories.orEmpty()
    }
    // Any tab or filter change starts the list over from its first page.
    LaunchedEffect(currentKey, tabIndex.value, position.value, positionGroup.value, jobType.value, companyType.value,
        housingCat.value, itemType.value, itemGroup.value, serviceType.value, serviceGroup.value, productCat.value, estado.value) {
        loading.value = false
        loadSceneChannel(loading, hasMore, currentTab, position, positionGroup, jobType, companyType, housingCat, itemType,
            itemGroup, serviceType, serviceGroup, productCat, currentKey, estado, activeQuery, presetLeftover, cursor, items,
            loaded, loadMore = false)
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF7F7F7)).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(22.dp).clickable(onClick = onBack))
            Spacer(Modifier.width(10.dp))
            Text(config.title, Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Icon(Icons.Filled.Search, "搜索", Modifier.size(22.dp).clickable(onClick = onOpenSearch))
            Spacer(Modifier.width(14.dp))
            Icon(Icons.Filled.Add, "发布", Modifier.size(24.dp).clickable(onClick = onOpenPublish), tint = LorveroRed)
        }
        if (config.tabs.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                config.tabs.forEachIndexed { i, t -> Pill(t.label, i == tabIndex.value) { tabIndex.value = i } }
            }
        }
        if (filters.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().background(Color.White).horizontalScroll(rememberScrollState()).padding(12.dp, 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                filters.forEach { kind ->
                    val value = when (kind) {
                        FilterKind.Position -> position.value
                        FilterKind.JobType -> jobType.value?.second
                        FilterKind.CompanyType -> companyType.value?.second
                        FilterKind.HousingCategory -> housingCat.value?.name
                        FilterKind.ItemType -> itemType.value
                        FilterKind.ServiceType -> serviceType.value
                        FilterKind.ProductCategory -> productCat.value?.second
                        FilterKind.Estado -> estado.value
                    }
                    // A set filter clears on tap; an empty one opens its picker.
                    Pill(value ?: FILTER_LABELS.getValue(kind), value != null) {
                        if (value == null) picking.value = kind else when (kind) {
                            FilterKind.Position -> position.value = null
                            FilterKind.JobType -> jobType.value = null
                            FilterKind.CompanyType -> companyType.value = null
                            FilterKind.HousingCategory -> housingCat.value = null
                            FilterKind.ItemType -> itemType.value = null
                            FilterKind.ServiceType -> serviceType.value = null
                            FilterKind.ProductCategory -> productCat.value = null
                            FilterKind.Estado -> estado.value = null
                        }
                    }
                }
            }
        }
        HorizontalDivider(color = Color(0xFFF0F0F0))
        val list = items.value
        if (loaded.value && list.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("暂无内容", color = Color.Gray, fontSize = 14.sp) }
        } else if (cardStyle == CardStyle.Waterfall) {
            val context = LocalContext.current
            val feedPlayer = remember { ExoPlayer.Builder(context).build().apply { volume = 0f; repeatMode = ExoPlayer.REPEAT_MODE_ONE } }
            DisposableEffect(feedPlayer) { FeedPlayerDisposer(feedPlayer) }
            val grid = rememberLazyStaggeredGridState()
            val activeVideoId = remember(list) {
                derivedStateOf {
                    val visible = grid.layoutInfo.visibleItemsInfo.map { it.key }.toSet()
                    list.firstOrNull { it.id in visible && it.video?.ready == true }?.id
                }
            }
            val owner = LocalLifecycleOwner.current
            DisposableEffect(owner) {
                val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) feedPlayer.pause() }
                owner.lifecycle.addObserver(observer)
                LifecycleObserverDisposer(owner, observer)
            }
            val content = StaggeredFeedItemContent(list, feedPlayer, onOpenDetail, currentTab, currentKey, activeVideoId, items,
                loading, hasMore, position, positionGroup, jobType, companyType, housingCat, itemType, itemGroup, serviceType,
                serviceGroup, productCat, estado, activeQuery, presetLeftover, cursor, loaded)
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2), state = grid, modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp), verticalItemSpacing = 8.dp, horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(list.size, key = ChannelItemKeyProvider({ (it as FeedItem).id }, list), contentType = ChannelItemNoKey(list),
                    span = ChannelItemSpanProvider({ StaggeredGridItemSpan.SingleLane }, list)) { index -> content(this, index) }
            }
        } else {
            val content = ChannelListItemContent(list, onOpenDetail, currentTab, currentKey, items, loading, hasMore, position,
                positionGroup, jobType, companyType, housingCat, itemType, itemGroup, serviceType, serviceGroup, productCat, estado,
                activeQuery, presetLeftover, cursor, loaded)
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 6.dp)) {
                items(list.size, key = ItemKeyFunction({ (it as FeedItem).id }, list),
                    contentType = ItemContentTypeFunction(NullContentType, list)) { index -> content(this, index) }
            }
        }
    }

    val opts = options.value
    when (picking.value) {
        FilterKind.JobType -> ListPickerSheet("工作类型", JOB_TYPES.map { it.second }, { picking.value = null }) { l -> jobType.value = JOB_TYPES.first { it.second == l } }
        FilterKind.CompanyType -> ListPickerSheet("公司类型", COMPANY_TYPES.map { it.second }, { picking.value = null }) { l -> companyType.value = COMPANY_TYPES.first { it.second == l } }
        FilterKind.Estado -> ListPickerSheet("所在州", BR_ESTADOS, { picking.value = null }) { estado.value = it }
        FilterKind.HousingCategory -> ListPickerSheet("房产类型", housingCats.value.map { it.name }, { picking.value = null }) { l -> housingCat.value = housingCats.value.first { it.name == l } }
        FilterKind.Position -> GroupedPickerSheet("职位", opts?.jobGroups.orEmpty(), { picking.value = null }) { position.value = it }
        FilterKind.ServiceType -> GroupedPickerSheet("服务类型", opts?.serviceGroups.orEmpty(), { picking.value = null }) { serviceType.value = it }
        FilterKind.ItemType -> ItemTypePickerSheet(opts?.itemTypes.orEmpty(), { picking.value = null }) { _, _, slug, _ -> itemType.value = slug }
        FilterKind.ProductCategory -> ListPickerSheet("商品分类", opts?.productCategories.orEmpty().map { it.name }, { picking.value = null }) { l ->
            productCat.value = opts?.productCategories?.firstOrNull { it.name == l }?.let { it.id to it.name }
        }
        null -> Unit
    }
}

private val FILTER_LABELS = mapOf(
    FilterKind.Position to "职位", FilterKind.JobType to "工作类型", FilterKind.CompanyType to "公司类型",
    FilterKind.HousingCategory to "房产类型", FilterKind.ItemType to "物品类型", FilterKind.ServiceType to "服务类型",
    FilterKind.ProductCategory to "商品分类", FilterKind.Estado to "所在州",
)

@Composable
private fun Pill(text: String, on: Boolean, onClick: () -> Unit) {
    Text(
        text,
        Modifier.clip(CircleShape).background(if (on) LorveroRed.copy(alpha = 0.1f) else Color(0xFFF5F5F5)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (on) LorveroRed else Color(0xFF333333), fontSize = 13.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
    )
}

/** 列表行卡片（招聘/封面样式）：左图、标题、价格、角标、摘要与时间。 */
@Composable
fun ChannelRowCard(item: FeedItem, onOpenDetail: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clip(RoundedCornerShape(10.dp)).background(Color.White)
            .clickable(onClick = onOpenDetail).padding(10.dp),
    ) {
        item.imageUrl?.let {
            AsyncImage(it, null, Modifier.size(84.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFEEEEEE)), contentScale = ContentScale.Crop)
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                item.badge?.let {
                    Text(it, Modifier.clip(RoundedCornerShape(3.dp)).background(LorveroRed).padding(horizontal = 4.dp), color = Color.White, fontSize = 10.sp)
                    Spacer(Modifier.width(6.dp))
                }
                Text(item.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            item.price?.let { Text(it, color = LorveroRed, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.height(4.dp))
            Row {
                Text(item.meta ?: "", Modifier.weight(1f), color = Color.Gray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(item.time ?: "", color = Color.LightGray, fontSize = 11.sp)
            }
        }
    }
}

/** The LaunchedEffect block of a channel row: pages on when the row is the last one loaded. */
internal fun ChannelLoadEffect(
    feedItem: FeedItem,
    itemsState: MutableState<List<FeedItem>>,
    loadingState: MutableState<Boolean>,
    hasMoreState: MutableState<Boolean>,
    currentTab: ChannelTab,
    positionState: MutableState<String?>,
    positionGroupState: MutableState<Pair<String, String>?>,
    jobTypeState: MutableState<Pair<String, String>?>,
    companyTypeState: MutableState<Pair<String, String>?>,
    housingCatState: MutableState<SceneCategory?>,
    itemTypeState: MutableState<String?>,
    itemGroupState: MutableState<Pair<String, String>?>,
    serviceTypeState: MutableState<String?>,
    serviceGroupState: MutableState<Pair<String, String>?>,
    productCatState: MutableState<Pair<Int, String>?>,
    currentKey: String,
    estadoState: MutableState<String?>,
    activeQueryState: MutableState<String>,
    presetLeftoverState: MutableState<Map<String, String>>,
    cursorState: MutableState<String?>,
    loadedState: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    sceneChannelLoadIfLast(feedItem, itemsState, loadingState, hasMoreState, currentTab, positionState, positionGroupState,
        jobTypeState, companyTypeState, housingCatState, itemTypeState, itemGroupState, serviceTypeState, serviceGroupState,
        productCatState, currentKey, estadoState, activeQueryState, presetLeftoverState, cursorState, loadedState)
}

/**
 * One page of the channel [currentKey] with the tab's params, the presets left over and every set
 * filter. loadMore appends after the cursor; otherwise the list starts over.
 */
internal suspend fun loadSceneChannel(
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    currentTab: ChannelTab,
    position: MutableState<String?>,
    positionGroup: MutableState<Pair<String, String>?>,
    jobType: MutableState<Pair<String, String>?>,
    companyType: MutableState<Pair<String, String>?>,
    housingCat: MutableState<SceneCategory?>,
    itemType: MutableState<String?>,
    itemGroup: MutableState<Pair<String, String>?>,
    serviceType: MutableState<String?>,
    serviceGroup: MutableState<Pair<String, String>?>,
    productCat: MutableState<Pair<Int, String>?>,
    currentKey: String,
    estado: MutableState<String?>,
    activeQuery: MutableState<String>,
    presetLeftover: MutableState<Map<String, String>>,
    cursor: MutableState<String?>,
    items: MutableState<List<FeedItem>>,
    loaded: MutableState<Boolean>,
    loadMore: Boolean,
) {
    if (loading.value || (loadMore && !hasMore.value)) return
    loading.value = true
    val start = if (loadMore) listStarts[items] else (listStarts[items] ?: 0) + 1
    if (!loadMore) listStarts[items] = start
    val q = LinkedHashMap<String, String>()
    q["module"] = currentKey
    q.putAll(presetLeftover.value)
    q.putAll(currentTab.params)
    position.value?.let { q["position"] = it }
    positionGroup.value?.let { q["position_group"] = it.first }
    jobType.value?.let { q["job_type"] = it.first }
    companyType.value?.let { q["company_type"] = it.first }
    housingCat.value?.let { q["cats"] = it.slug }
    itemType.value?.let { q["item_type"] = it }
    itemGroup.value?.let { q["item_group"] = it.first }
    serviceType.value?.let { q["service_type"] = it }
    serviceGroup.value?.let { q["service_group"] = it.first }
    productCat.value?.let { q["product_category_id"] = it.first.toString() }
    estado.value?.let { q["estado"] = it }
    activeQuery.value.takeIf { it.isNotBlank() }?.let { q["q"] = it }
    if (loadMore) cursor.value?.let { q["cursor"] = it }
    val path = CHANNEL_FEED_PATH + "?" + q.entries.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
    val result = runCatching { FeedPage.parse(Graph.api.get(path, Graph.auth.validAccessToken())) }
    val current = listStarts[items] == start
    result.exceptionOrNull()?.let { if (it is CancellationException) { if (current) loading.value = false; throw it } }
    if (!current) return
    result.onSuccess { page ->
        val known = if (loadMore) items.value.map { it.id }.toSet() else emptySet()
        items.value = (if (loadMore) items.value else emptyList()) + page.items.filter { it.id !in known }
        cursor.value = page.nextCursor
        hasMore.value = page.hasMore
        loaded.value = true
    }.onFailure {
        if (!loadMore) { items.value = emptyList(); cursor.value = null; loaded.value = false }
    }
    loading.value = false
}
