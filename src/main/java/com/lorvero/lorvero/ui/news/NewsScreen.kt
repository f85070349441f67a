/*
 * Builds the daily news screen: a header, a row of category tabs, an optional sub-category chip
 * row, a hot-items block on the recommend tab, and a vertical pager of article cards. All data is
 * read from NewsViewModel flows, and every tab, chip or page change is sent back to that view
 * model. The pager state and the hot collapse flag sit in a block keyed on tab and sub, so
 * choosing another category starts again on page 0 with the hot list expanded. While the hot list
 * is expanded, paging is turned off and a gesture detector on the pager collapses it on the first
 * upward drag. Each composed page calls trackAndLoadMore for its article.
 */
package com.lorvero.lorvero.ui.news

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorvero.lorvero.ui.theme.lorveroRed
import kotlinx.coroutines.delay
import kotlin.math.max

/** 每日资讯：分类 Tab + 竖向分页浏览 */
@Composable
fun NewsScreen(
    vm: NewsViewModel = viewModel(),
    onBack: () -> Unit = {},
    onNeedLogin: () -> Unit = {},
    onOpenUser: (Int) -> Unit = {},
    onOpenSearch: () -> Unit = {},
    onOpenTips: () -> Unit = {},
    onOpenArticle: (Int) -> Unit = {},
) {
    // Each flow is collected as Compose state, so any new emission recomposes the screen with the
    // latest value.
    val articles by vm.articles.collectAsState()
    val categories by vm.categories.collectAsState()
    val hot by vm.hot.collectAsState()
    val loading by vm.loading.collectAsState()
    val tab by vm.tab.collectAsState()
    val sub by vm.sub.collectAsState()

    // Because the key is Unit, this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.ensureLoaded() }

    // Joins tab and sub into a single key, for example tab "recommend" with no sub gives
    // "recommend#", and a sub "x" gives "recommend#x".
    val key = "$tab#${sub ?: ""}"
    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
            .statusBarsPadding(),
    ) {
        NewsHeader(onBack, onOpenSearch, onOpenTips)
        CategoryTabs(tab, categories) { vm.switchTab(it) }
        // orEmpty yields an empty list when no category's slug matches the tab or the match has no
        // subs.
        val subs = categories.firstOrNull { it.slug == tab }?.subs.orEmpty()
        if (tab != "recommend" && subs.isNotEmpty()) {
            SubFilter(sub, subs) { vm.switchSub(it) }
        }

        // Everything remembered inside this block, the pager position and the collapse flag, is
        // thrown away and rebuilt whenever the tab#sub key changes.
        androidx.compose.runtime.key(key) {
            // pageCount is a lambda that is read again on each use, so the pager picks up new
            // articles as the list grows.
            val pagerState = rememberPagerState(
                pageCount = { articles.size },
            )
            val showHot = tab == "recommend" && hot.isNotEmpty()
            // Starts false, meaning expanded. HotSection reads it and the gesture handler below
            // writes it.
            val hotCollapsed = remember { mutableStateOf(false) }
            if (showHot) {
                HotSection(hot, hotCollapsed.value, onOpenArticle)
            }
            // With no articles, a spinner shows while loading is true; otherwise the
            // empty-category message shows.
            if (articles.isEmpty()) {
                Box(
                    Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    if (loading) {
                        CircularProgressIndicator(color = lorveroRed)
                    } else {
                        Text("该分类暂无资讯", fontSize = 14.sp, color = Color.Gray)
                    }
                }
            } else {
                VerticalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(showHot) {
                            // The handler restarts when showHot changes. Without the hot block it
                            // installs no gesture logic, and the pager scrolls normally.
                            if (!showHot) return@pointerInput
                            // 上滑收起热点；停在首页时下拉重新展开
                            awaitEachGesture {
                                // requireUnconsumed = false still catches the press if another
                                // handler has already consumed it.
                                awaitFirstDown(requireUnconsumed = false)
                                do {
                                    // Reading in the Initial pass sees each move before the pager
                                    // handles it. Because nothing is consumed here, the pager
                                    // still gets the same events.
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                    // Only the first pointer's vertical delta is used; a negative
                                    // value means the finger moved up.
                                    val dy = event.changes.firstOrNull()?.positionChange()?.y ?: 0f
                                    if (dy < 0f && !hotCollapsed.value) {
                                        hotCollapsed.value = true
                                    } else if (dy > 0f && hotCollapsed.value && pagerState.currentPage == 0) {
                                        hotCollapsed.value = false
                                    }
                                } while (event.changes.any { it.pressed })
                            }
                        },
                    beyondViewportPageCount = 1,
                    userScrollEnabled = !showHot || hotCollapsed.value,
                ) { index ->
                    val article = articles.getOrNull(index) ?: return@VerticalPager
                    // Keyed on article.id, so tracking runs once each time this page enters
                    // composition, not on every recomposition.
                    LaunchedEffect(article.id) { trackAndLoadMore(vm, article) }
                    NewsArticleCard(article, vm, onNeedLogin, onOpenUser)
                }
            }
        }
    }
}

/**
 * Lays out the back arrow, title, search icon and tips pill, and only forwards their clicks to the
 * given callbacks.
 */
@Composable
private fun NewsHeader(
    onBack: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenTips: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBackIos,
            contentDescription = "返回",
            modifier = Modifier
                .size(22.dp)
                .clickable(onClick = onBack),
        )
        Spacer(Modifier.width(10.dp))
        Text("每日资讯", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // The weighted spacer takes the free width, which pushes search and the pill to the right
        // edge.
        Spacer(Modifier.weight(1f))
        Icon(
            Icons.Filled.Search,
            contentDescription = "搜索",
            modifier = Modifier
                .size(24.dp)
                .clickable(onClick = onOpenSearch),
        )
        Spacer(Modifier.width(12.dp))
        // The gradient is drawn in a circle shape, and clickable comes before padding, so the
        // padded area also takes taps.
        Row(
            Modifier
                .background(
                    Brush.horizontalGradient(listOf(lorveroRed, Color(0xFFFF7A45))),
                    CircleShape,
                )
                .clickable(onClick = onOpenTips)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Bolt,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.White,
            )
            Spacer(Modifier.width(3.dp))
            Text("爆料有赏", fontSize = 13.sp, color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun CategoryTabs(tab: String, categories: List<NewsCategory>, onSelect: (String) -> Unit) {
    // Always shows a fixed "推荐" tab selecting "recommend" first, then one tab per category in list
    // order. The active tab is found by comparing slugs.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TabItem("推荐", tab == "recommend") { onSelect("recommend") }
        categories.forEach { category ->
            TabItem(category.nameZh, tab == category.slug) { onSelect(category.slug) }
        }
    }
    // This spacer follows the tab row inside the caller's Column.
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun TabItem(title: String, active: Boolean, onClick: () -> Unit) {
    // An inactive tab keeps a transparent underline of the same 18×3 dp size, so switching tabs
    // does not shift the label.
    Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            title,
            fontSize = if (active) 16.sp else 15.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
            color = if (active) Color.Black else Color(0xFF666666),
        )
        Spacer(Modifier.height(3.dp))
        Box(
            Modifier
                .width(18.dp)
                .height(3.dp)
                .background(
                    if (active) Brush.horizontalGradient(listOf(lorveroRed, Color(0xFFFF7A45)))
                    else Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent)),
                    RoundedCornerShape(2.dp),
                ),
        )
    }
}

@Composable
private fun SubFilter(sub: String?, subs: List<NewsCategory>, onSelect: (String?) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The "全部" chip selects a null sub, which the key above turns into "tab#". The other chips
        // pass their own slug.
        SubChip("全部", sub == null) { onSelect(null) }
        subs.forEach { category ->
            SubChip(category.nameZh, sub == category.slug) { onSelect(category.slug) }
        }
    }
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun SubChip(title: String, active: Boolean, onClick: () -> Unit) {
    // Background and clickable come before padding, so the whole pill is tappable.
    Text(
        title,
        modifier = Modifier
            .background(
                if (active) lorveroRed.copy(alpha = 0.1f) else Color(0xFFEDEDED),
                CircleShape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = if (active) lorveroRed else Color(0xFF666666),
        fontSize = 12.5.sp,
        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
    )
}

// ── 热点（推荐页）────────────────────────

@Composable
private fun HotSection(
    hot: List<NewsHotItem>,
    collapsed: Boolean,
    onOpen: (Int) -> Unit,
) {
    // Cross-fades between the one-line ticker (collapsed) and the full list (expanded) whenever
    // the collapse flag changes.
    AnimatedContent(
        targetState = collapsed,
        label = "hot",
        transitionSpec = { fadeIn() togetherWith fadeOut() },
    ) { isCollapsed ->
        if (isCollapsed) {
            HotTicker(hot, onOpen)
        } else {
            HotExpanded(hot, onOpen)
        }
    }
}

@Composable
private fun HotExpanded(hot: List<NewsHotItem>, onOpen: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().background(Color(0xFFF5F5F5))) {
        Text(
            "热点",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            color = lorveroRed,
        )
        // Every hot item gets a row. A top item's pin uses the darker orange tint, and tapping a
        // row passes the item's id to onOpen.
        hot.forEach { item ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(item.id) }
                    .padding(horizontal = 16.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.PushPin,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = if (item.isTop) Color(0xFFE65100) else lorveroRed.copy(alpha = 0.7f),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    item.title,
                    modifier = Modifier.weight(1f),
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null timeAgo shows as empty text.
                Text(item.timeAgo ?: "", fontSize = 11.sp, color = Color.LightGray)
            }
        }
    }
}

@Composable
private fun HotTicker(hot: List<NewsHotItem>, onOpen: (Int) -> Unit) {
    // The ticker position is remembered across recompositions and reset only when the ticker
    // leaves composition.
    val index = remember { mutableIntStateOf(0) }
    // Restarts when the item count changes. With more than one item, it moves forward every 3000
    // ms and wraps, so with 3 items the index goes 0, 1, 2, 0. With one item the loop never runs.
    LaunchedEffect(hot.size) {
        while (hot.size > 1) {
            delay(3000)
            index.intValue = (index.intValue + 1) % hot.size
        }
    }
    // The modulo keeps a stale index in range after the list shrinks, for example index 4 with 3
    // items shows item 1. max(1, …) avoids dividing by zero, and an empty list makes getOrNull
    // return null, so nothing is drawn.
    val item = hot.getOrNull(index.intValue % max(1, hot.size)) ?: return
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFFF5F5F5))
            .clickable { onOpen(item.id) }
            .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("热点", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = lorveroRed)
        Spacer(Modifier.width(10.dp))
        // When the item changes, the new title slides in from below while the old one slides out
        // upward.
        AnimatedContent(
            targetState = item,
            modifier = Modifier.weight(1f),
            label = "ticker",
            transitionSpec = {
                (slideInVertically { it } togetherWith slideOutVertically { -it })
            },
        ) { target ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (target.isTop) {
                    Icon(
                        Icons.Filled.PushPin,
                        contentDescription = null,
                        modifier = Modifier.size(10.dp),
                        tint = Color(0xFFE65100),
                    )
                    Spacer(Modifier.width(3.dp))
                }
                Text(target.title, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Icon(
            Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.LightGray,
        )
    }
}

/**
 * Registra a view da notícia e pede a próxima página, se for preciso.
 */
internal fun trackAndLoadMore(vm: NewsViewModel, art: NewsArticle) {
    // Called from the pager's per-article effect. It passes the same article first to trackView
    // and then to loadMoreIfNeeded, in that order.
    vm.trackView(art)
    vm.loadMoreIfNeeded(art)
}
