/*
 * Builds the home tab as a two-column staggered grid: full-width header rows (search, optional
 * banners, quick cards, forex card, optional grid entries) followed by feed cards from the view
 * model. One muted, looping ExoPlayer is remembered while the tab is in composition and passed to
 * the feed card content. A derived state picks the first visible feed card with a ready, playable
 * video. An effect loads that URL or pauses, and lifecycle pause and resume stop and restart it.
 * Banner, quick-card and grid taps reach onOpenInline only when parseHomeTarget returns a route.
 */
package com.lorvero.lorvero.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.lorvero.lorvero.ui.forex.HomeForexCard

/**
 * 首页标签：搜索框、轮播卡、快捷卡片、宫格入口与双列信息流（下拉刷新、触底加载更多）。
 * 信息流里只有一个共享播放器，播放当前第一张可见的视频卡。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeTab(
    onOpenDetail: (String, Int) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenInline: (HomeRoute) -> Unit,
    vm: HomeViewModel = viewModel(),
) {
    // Keyed on Unit, so it runs once each time the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.ensureLoaded() }
    val config by vm.config.collectAsState()
    // One list per composition: the grid's count, keys and cards must all read the same one.
    val items = vm.items.collectAsState().value
    val refreshing by vm.refreshing.collectAsState()

    val context = LocalContext.current
    // Volume 0 mutes the player and REPEAT_MODE_ONE loops the current clip; remember keeps one
    // player across recompositions.
    val feedPlayer = remember { ExoPlayer.Builder(context).build().apply { volume = 0f; repeatMode = ExoPlayer.REPEAT_MODE_ONE } }
    // Keyed on the player, so its cleanup is handed to FeedPlayerDisposer once, when the tab
    // leaves composition.
    DisposableEffect(feedPlayer) { FeedPlayerDisposer(feedPlayer) }

    val grid = rememberLazyStaggeredGridState()
    // The first visible card whose video can play is the active one.
    val activeVideoId = remember(items) {
        derivedStateOf {
            // Feed cells are keyed by item id through keyOf below, so visible keys can be matched
            // against item ids here.
            val visible = grid.layoutInfo.visibleItemsInfo.map { it.key }.toSet()
            items.firstOrNull { it.id in visible && it.video?.ready == true && it.video.playUrl != null }?.id
        }
    }
    // Restarts whenever the active id changes. With no id it pauses and keeps its media; with an
    // id it replaces the media item and starts once prepared. A null active id finds no item, so
    // the URL is null.
    LaunchedEffect(activeVideoId.value) {
        val url = items.firstOrNull { it.id == activeVideoId.value }?.video?.playUrl
        if (url == null) feedPlayer.pause() else {
            feedPlayer.setMediaItem(MediaItem.fromUri(url))
            feedPlayer.prepare()
            feedPlayer.playWhenReady = true
        }
    }
    val owner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner; the owner and the observer added here are handed to
    // LifecycleObserverDisposer.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> feedPlayer.pause()
                // Resuming only when a card is active keeps media left loaded from an earlier card
                // from playing when no video card is visible.
                Lifecycle.Event.ON_RESUME -> if (activeVideoId.value != null) feedPlayer.play()
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        LifecycleObserverDisposer(owner, observer)
    }

    val content = FeedItemContent(items, feedPlayer, onOpenDetail, vm, activeVideoId)
    val keyOf = FeedItemKey({ (it as FeedItem).id }, items)
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = { vm.refresh() }, modifier = Modifier.fillMaxSize()) {
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(2),
            state = grid,
            modifier = Modifier.fillMaxSize().background(Color(0xFFF7F7F7)),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalItemSpacing = 8.dp,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Header rows span both columns; only the feed cards below use one lane each.
            item(span = StaggeredGridItemSpan.FullLine) { SearchHeader(onOpenSearch) }
            // The banner row is left out when config is still null or has no banners; the
            // grid-entry row below follows the same rule.
            config?.banners?.takeIf { it.isNotEmpty() }?.let { banners ->
                item(span = StaggeredGridItemSpan.FullLine) { BannerPager(banners, onOpenInline) }
            }
            item(span = StaggeredGridItemSpan.FullLine) { QuickCards(onOpenInline) }
            // The forex card opens a native route titled 汇率 with key forex.
            item(span = StaggeredGridItemSpan.FullLine) { Box(Modifier.padding(horizontal = 8.dp)) { HomeForexCard { onOpenInline(HomeRoute.Native("汇率", "key=forex")) } } }
            // Inside this lambda, grid names the entry list and hides the grid state of the same
            // name.
            config?.gridItems?.takeIf { it.isNotEmpty() }?.let { grid ->
                item(span = StaggeredGridItemSpan.FullLine) { GridEntries(grid, onOpenInline) }
            }
            // One single-lane cell per feed item, keyed by keyOf; keyOf must return a non-null key
            // for every index, or the !! throws.
            items(
                count = items.size,
                key = { keyOf(it)!! },
                contentType = FeedItemContentType(items),
                span = FeedItemSpan({ StaggeredGridItemSpan.SingleLane }, items),
            ) { index -> Box(Modifier.padding(horizontal = 4.dp)) { content(this@items, index) } }
        }
    }
}

/**
 * Top header: a slogan above a pill-shaped search field whose whole pill opens search; its text is
 * the fixed hot word from HomeDefaults.
 */
@Composable
private fun SearchHeader(onOpenSearch: () -> Unit) {
    // background comes before statusBarsPadding, so the white fill reaches behind the status bar
    // while the content sits below it.
    Column(Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(HomeDefaults.SLOGAN, fontSize = 13.sp, color = Color(0xFF666666))
        Row(
            Modifier.padding(top = 8.dp).fillMaxWidth().height(38.dp).clip(CircleShape)
                .background(Color(0xFFF2F3F5)).clickable { onOpenSearch() }.padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Search, contentDescription = null, tint = Color.Gray, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(HomeDefaults.SEARCH_HOTWORD, color = Color.Gray, fontSize = 14.sp)
        }
    }
}

/**
 * Swipeable banner row: one 2.6:1 rounded page per banner, with an optional image and a
 * left-centred slogan on a gradient.
 */
@Composable
private fun BannerPager(banners: List<HomeBanner>, onOpenInline: (HomeRoute) -> Unit) {
    val pager = rememberPagerState { banners.size }
    HorizontalPager(state = pager, modifier = Modifier.fillMaxWidth().padding(12.dp)) { page ->
        val b = banners[page]
        // Unparseable or blank entries are dropped. Fewer than two valid colors, for example one
        // good and one bad hex string, falls back to the fixed red-to-orange gradient.
        val colors = b.gradient.mapNotNull(::hexColor)
        // A tap parses the banner's link with its slogan as the title, and does nothing when no
        // route results.
        Box(
            Modifier.fillMaxWidth().aspectRatio(2.6f).clip(RoundedCornerShape(12.dp))
                .background(if (colors.size >= 2) Brush.horizontalGradient(colors) else Brush.horizontalGradient(listOf(Color(0xFFF5222D), Color(0xFFFF7A45))))
                .clickable { parseHomeTarget(b.linkUrl, b.sloganZh.orEmpty())?.let(onOpenInline) },
        ) {
            // The image covers the gradient, and the slogan is drawn after it, so the text stays
            // on top.
            if (b.imageUrl != null) AsyncImage(b.imageUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            b.sloganZh?.let {
                Text(it, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.CenterStart).padding(16.dp))
            }
        }
    }
}

/**
 * One evenly spaced row of fixed quick entries from HomeDefaults, each an icon with a title and an
 * optional subtitle.
 */
@Composable
private fun QuickCards(onOpenInline: (HomeRoute) -> Unit) {
    Row(Modifier.fillMaxWidth().background(Color.White).padding(vertical = 10.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
        HomeDefaults.quickCards.forEach { card ->
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                // A quick card's id is a channel slug, opened as a native entry.
                modifier = Modifier.clickable { parseHomeTarget(card.id, card.title, bareKeyAsNative = true)?.let(onOpenInline) },
            ) {
                Image(painterResource(card.assetRes), contentDescription = null, modifier = Modifier.size(48.dp))
                Text(card.title, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                card.subtitle?.let { Text(it, fontSize = 10.sp, color = Color.Gray) }
            }
        }
    }
}

/**
 * Lays out grid entries two per row, each a gradient tile with an optional icon, a title and a
 * subtitle that opens its target.
 */
@Composable
private fun GridEntries(grid: List<HomeGridItem>, onOpenInline: (HomeRoute) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(2) splits, for example, five entries into rows of 2, 2 and 1.
        grid.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { g ->
                    val c1 = hexColor(g.color1) ?: Color.White
                    // A missing second color reuses the first, giving a flat tile; a missing first
                    // color means white.
                    val c2 = hexColor(g.color2) ?: c1
                    Row(
                        Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(Brush.horizontalGradient(listOf(c1, c2)))
                            .clickable { parseHomeTarget(g.target, g.title)?.let(onOpenInline) }.padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (g.iconUrl != null) AsyncImage(g.iconUrl, null, Modifier.size(32.dp))
                        Column(Modifier.padding(start = 8.dp)) {
                            Text(g.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            g.subtitle?.let { Text(it, fontSize = 11.sp, color = Color.Gray) }
                        }
                    }
                }
                // A lone last entry gets an empty weighted partner, so it keeps half the width
                // instead of stretching.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Returns null for null or blank input and for anything parseColor rejects, so callers can supply
 * their own fallback color.
 */
private fun hexColor(s: String?): Color? =
    s?.takeIf { it.isNotBlank() }?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
