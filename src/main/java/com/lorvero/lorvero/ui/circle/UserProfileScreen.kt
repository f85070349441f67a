/*
 * Builds a user's profile page: a header with stats, follow and chat buttons, then tabs for
 * moments, posts, shop products and news, each paged on its own. UserProfileScreen owns all state
 * as remembered MutableState holders and passes them to top-level loaders and actions, which read
 * and write them directly. The profile is fetched once per userId. Only after it arrives does the
 * tab effect load the selected tab's first page, once per tab thanks to its loaded flag. Later
 * pages load from a LaunchedEffect on the visible tab's last row while that tab reports more
 * pages. Follow, block and moment deletion patch local state rather than refetching the profile.
 */
package com.lorvero.lorvero.ui.circle

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import com.lorvero.lorvero.ui.common.EmptyHint
import com.lorvero.lorvero.ui.common.ReportReasonDialog
import com.lorvero.lorvero.ui.common.ugcReport
import com.lorvero.lorvero.ui.common.ugcToggleBlock
import com.lorvero.lorvero.ui.contrib.ContribItem
import com.lorvero.lorvero.ui.contrib.ContribService
import com.lorvero.lorvero.ui.home.FeedItem
import com.lorvero.lorvero.ui.home.FeedPage
import com.lorvero.lorvero.ui.messages.ChatConversation
import com.lorvero.lorvero.ui.messages.ChatRoomScreen
import com.lorvero.lorvero.ui.messages.ChatService
import com.lorvero.lorvero.ui.news.NewsArticle
import com.lorvero.lorvero.ui.news.NewsService
import com.lorvero.lorvero.ui.shop.ShopCategory
import com.lorvero.lorvero.ui.shop.ShopCategoryBrowser
import com.lorvero.lorvero.ui.shop.ShopManageApi
import com.lorvero.lorvero.ui.shop.ShopProductCard
import com.lorvero.lorvero.ui.theme.lorveroRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject


/**
 * Top-level values, so every caller shares one lambda instance instead of building a new one on
 * each recomposition.
 */
internal val backIcon = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}

/**
 * Same shape as backIcon, for the overflow menu button; the white tint matches the dark top bar.
 */
internal val moreIcon = @Composable {
    Icon(
        imageVector = Icons.Filled.MoreHoriz,
        contentDescription = "更多",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}

internal val reportUserText = @Composable { Text("举报该用户") }

internal val deletePostTitle = @Composable { Text(text = "删除该动态？", fontSize = 16.sp) }

/**
 * The RowScope receiver lets this be passed directly as a button's content slot; the receiver
 * itself is unused.
 */
internal val deleteButtonText: @Composable RowScope.() -> Unit = { Text(text = "删除", color = lorveroRed) }

internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text(text = "取消", color = Color.Gray) }

/**
 * The LazyItemScope receiver lets these be handed straight to a lazy list item's content; the
 * receiver is unused.
 */
internal val noActivityHint: @Composable LazyItemScope.() -> Unit = { EmptyHint("还没有动态") }

internal val noPostsHint: @Composable LazyItemScope.() -> Unit = { EmptyHint("还没有发布") }

internal val noProductsHint: @Composable LazyItemScope.() -> Unit = { EmptyHint("暂无商品") }

internal val noNewsHint: @Composable LazyItemScope.() -> Unit = { EmptyHint("暂无资讯") }

/**
 * Trailing padding item placed after every tab's content.
 */
internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(30.dp)) }

/**
 * Sends a user report and shows the outcome only as a toast; nothing on screen changes.
 */
private suspend fun reportUser(userId: Int, reason: String, context: Context) {
    // Success shows the returned message; failure falls back to generic text when the error has no
    // message.
    runCatching { ugcReport("user", userId, reason) }
        .onSuccess { msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
        .onFailure { Toast.makeText(context, it.message ?: "提交失败", Toast.LENGTH_SHORT).show() }
}

/**
 * Flips the block state and patches the cached profile. A profile that is still null stays null.
 */
private suspend fun toggleBlock(
    userId: Int,
    context: Context,
    profile: MutableState<ProfileData?>,
) {
    // ugcToggleBlock yields the new blocked state; any thrown error becomes a toast instead of
    // propagating.
    runCatching { ugcToggleBlock(userId) }
        .onSuccess { nowBlocked ->
            profile.value = profile.value?.let {
                // Blocking also removes the follow on both sides, so
                // reflect that locally.
                it.copy(isBlocked = nowBlocked, isFollowing = if (nowBlocked) false else profile.value!!.isFollowing)
            }
            Toast.makeText(
                context,
                if (nowBlocked) "已拉黑，双方已解除关注" else "已解除拉黑",
                Toast.LENGTH_SHORT,
            ).show()
        }
        .onFailure { Toast.makeText(context, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
}

/**
 * Same as loadShop with append fixed to false; every state holder is passed through unchanged.
 */
private suspend fun loadShopInitially(
    shopLoading: MutableState<Boolean>,
    userId: Int,
    shopPage: MutableIntState,
    shopSort: MutableState<String>,
    shopItems: MutableState<List<ShopProductCard>>,
    shopCats: MutableState<List<ShopCategory>>,
    shopHasMore: MutableState<Boolean>,
    shopLoaded: MutableState<Boolean>,
) {
    loadShop(shopLoading, userId, shopPage, shopSort, shopItems, shopCats, shopHasMore, shopLoaded, append = false)
}

/** 关注/取关（私密账号为申请关注/撤回申请）；未登录先去登录。 */
internal fun toggleFollow(
    onNeedLogin: () -> Unit,
    scope: CoroutineScope,
    profile: MutableState<ProfileData?>,
    followBusy: MutableState<Boolean>,
    userId: Int,
    context: Context,
) {
    // Guests are sent to login first, and a tap while a toggle is still running is ignored.
    if (!Graph.auth.isLoggedIn) { onNeedLogin(); return }
    if (followBusy.value) return
    followBusy.value = true
    scope.launch {
        runCatching {
            val token = Graph.auth.validAccessToken() ?: throw IllegalStateException("请先登录")
            // The body carries only the target id; the new state is read from is_following and
            // is_requested in the reply.
            val o = JSONObject(Graph.api.postJson("/api/v1/app-follow.php", JSONObject().put("user_id", userId).toString(), token))
            if (o.has("success") && !o.optBoolean("success")) throw IllegalStateException(o.optString("message", "操作失败"))
            val following = o.optBoolean("is_following")
            // The follower count moves with the change in isFollowing. Following before and not
            // now gives −1, and not before but following now gives +1. A pending request
            // (is_following false) leaves the count unchanged.
            profile.value = profile.value?.let { p ->
                p.copy(
                    isFollowing = following, isRequested = o.optBoolean("is_requested"),
                    followers = p.followers + (if (following) 1 else 0) - (if (p.isFollowing) 1 else 0),
                )
            }
        }.onFailure { Toast.makeText(context, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
        // Runs after success and failure alike, because runCatching absorbs the error, so the
        // button is enabled again.
        followBusy.value = false
    }
}

/** 私信：取得（或新建）与对方的会话后打开聊天页。 */
internal fun openChat(
    onNeedLogin: () -> Unit,
    scope: CoroutineScope,
    profile: MutableState<ProfileData?>,
    chatConversation: MutableState<ChatConversation?>,
    context: Context,
) {
    // Does nothing until the profile has loaded. The resolved conversation is stored in
    // chatConversation, which makes the screen compose ChatRoomScreen.
    if (!Graph.auth.isLoggedIn) { onNeedLogin(); return }
    val p = profile.value ?: return
    scope.launch {
        runCatching {
            val token = Graph.auth.validAccessToken() ?: throw IllegalStateException("请先登录")
            ChatService.getOrCreateConversation(p.id, p.nickname, p.avatarUrl, token)
        }.onSuccess { chatConversation.value = it }
            .onFailure { Toast.makeText(context, it.message ?: "无法发起私信", Toast.LENGTH_SHORT).show() }
    }
}

/** 用户的动态，一页一页读；append=false 从第一页重来。 */
internal suspend fun loadMoments(
    momentsLoading: MutableState<Boolean>,
    userId: Int,
    momentsPage: MutableIntState,
    momentsHasMore: MutableState<Boolean>,
    moments: MutableState<List<Moment>>,
    momentsLoaded: MutableState<Boolean>,
    append: Boolean,
) {
    // A call made while another is running returns at once, so the first load and an append cannot
    // overlap.
    if (momentsLoading.value) return
    momentsLoading.value = true
    // Example: momentsPage 2 with append gives page 3. Without append it asks for page 1 and
    // replaces the list.
    val next = if (append) momentsPage.intValue + 1 else 1
    runCatching {
        JSONObject(Graph.api.get("/api/v1/app-user-moments.php?user_id=$userId&page=$next", Graph.auth.validAccessToken()))
    }.onSuccess { o ->
        val arr = o.optJSONArray("items")
        // Each item is parsed on its own, so one malformed moment is dropped instead of failing
        // the whole page.
        val list = (0 until (arr?.length() ?: 0)).mapNotNull { i -> arr?.optJSONObject(i)?.let { runCatching { Moment.parse(it) }.getOrNull() } }
        // An append skips ids already listed.
        moments.value = if (append) moments.value + list.filter { n -> moments.value.none { it.id == n.id } } else list
        momentsPage.intValue = next
        momentsHasMore.value = o.optBoolean("has_more")
    }
    // Set even after a failed request, so the tab effect will not try again and an empty list
    // shows the no-activity hint.
    momentsLoaded.value = true
    momentsLoading.value = false
}

/** 用户发布的信息（与首页信息流同一结构）。 */
internal suspend fun loadPosts(
    userId: Int,
    postsPage: MutableIntState,
    postsHasMore: MutableState<Boolean>,
    posts: MutableState<List<FeedItem>>,
    postsLoaded: MutableState<Boolean>,
    append: Boolean,
) {
    // No loading flag guards this loader, unlike loadMoments and loadShop.
    val next = if (append) postsPage.intValue + 1 else 1
    // FeedPage.parse gets the raw response text, and its items and hasMore drive the list.
    runCatching { FeedPage.parse(Graph.api.get("/api/v1/app-user-posts.php?user_id=$userId&page=$next", Graph.auth.validAccessToken())) }
        .onSuccess { page ->
            posts.value = if (append) posts.value + page.items.filter { n -> posts.value.none { it.id == n.id } } else page.items
            postsPage.intValue = next
            postsHasMore.value = page.hasMore
        }
    // As in loadMoments, the tab is marked loaded whether or not the request succeeded.
    postsLoaded.value = true
}

/** 用户店铺的商品（按 shopSort 排序）及分类。 */
internal suspend fun loadShop(
    shopLoading: MutableState<Boolean>,
    userId: Int,
    shopPage: MutableIntState,
    shopSort: MutableState<String>,
    shopItems: MutableState<List<ShopProductCard>>,
    shopCats: MutableState<List<ShopCategory>>,
    shopHasMore: MutableState<Boolean>,
    shopLoaded: MutableState<Boolean>,
    append: Boolean,
) {
    if (shopLoading.value) return
    shopLoading.value = true
    val next = if (append) shopPage.intValue + 1 else 1
    // shopSort is read at call time, so a changed sort applies from the next call.
    runCatching { ShopManageApi.userProducts(userId, shopSort.value, 0, next) }
        .onSuccess { page ->
            shopItems.value = if (append) shopItems.value + page.items else page.items
            // Categories are taken only from the first page. A non-empty list switches the tab to
            // the category browser.
            if (!append) shopCats.value = page.categories
            shopPage.intValue = next
            shopHasMore.value = page.hasMore
        }
    shopLoaded.value = true
    shopLoading.value = false
}

/** 用户发布的资讯。 */
internal suspend fun loadNews(
    newsPage: MutableIntState,
    newsHasMore: MutableState<Boolean>,
    userId: Int,
    newsList: MutableState<List<NewsArticle>>,
    newsLoaded: MutableState<Boolean>,
    append: Boolean,
) {
    val next = if (append) newsPage.intValue + 1 else 1
    // userNews yields the articles and whether more pages exist, destructured below.
    runCatching { NewsService.userNews(userId, next, Graph.auth.validAccessToken()) }
        .onSuccess { (list, more) ->
            newsList.value = if (append) newsList.value + list else list
            newsPage.intValue = next
            newsHasMore.value = more
        }
    // Marked loaded even on failure, the same as the other tabs.
    newsLoaded.value = true
}

/**
 * 用户主页：背景、头像昵称简介、获赞/互关/关注/粉丝（点开关注列表）、关注与私信、举报/拉黑；
 * 标签页：动态（本人可删除）、发布、商品（商家）、资讯。
 */
@Composable
fun UserProfileScreen(
    userId: Int,
    onBack: () -> Unit,
    onDetail: (String, Int) -> Unit,
    onNeedLogin: () -> Unit,
    onFollowOpen: (Int, Boolean, String) -> Unit,
    onNewsOpen: (Int) -> Unit,
    onNavigate: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // null until the profile request succeeds. If it does not, failed holds the message shown
    // instead of the spinner.
    val profile = remember { mutableStateOf<ProfileData?>(null) }
    val failed = remember { mutableStateOf<String?>(null) }
    val followBusy = remember { mutableStateOf(false) }
    val chatConversation = remember { mutableStateOf<ChatConversation?>(null) }
    val menuOpen = remember { mutableStateOf(false) }
    val reporting = remember { mutableStateOf(false) }
    // The moment awaiting delete confirmation; while it is non-null, the dialog is shown.
    val deleteFor = remember { mutableStateOf<Moment?>(null) }
    val contribs = remember { mutableStateOf<List<ContribItem>>(emptyList()) }
    // Holds a tab key (0 moments, 1 posts, 2 shop, 3 news), not a position in the visible tab row.
    val tab = remember { mutableIntStateOf(0) }
    val momentsLoading = remember { mutableStateOf(false) }
    // Pages start at 1, but the first load asks for page 1 anyway because it is not an append.
    val momentsPage = remember { mutableIntStateOf(1) }
    val momentsHasMore = remember { mutableStateOf(false) }
    val moments = remember { mutableStateOf<List<Moment>>(emptyList()) }
    val momentsLoaded = remember { mutableStateOf(false) }
    val postsPage = remember { mutableIntStateOf(1) }
    val postsHasMore = remember { mutableStateOf(false) }
    val posts = remember { mutableStateOf<List<FeedItem>>(emptyList()) }
    val postsLoaded = remember { mutableStateOf(false) }
    val shopLoading = remember { mutableStateOf(false) }
    val shopPage = remember { mutableIntStateOf(1) }
    val shopSort = remember { mutableStateOf("composite") }
    val shopItems = remember { mutableStateOf<List<ShopProductCard>>(emptyList()) }
    val shopCats = remember { mutableStateOf<List<ShopCategory>>(emptyList()) }
    val shopHasMore = remember { mutableStateOf(false) }
    val shopLoaded = remember { mutableStateOf(false) }
    val newsPage = remember { mutableIntStateOf(1) }
    val newsHasMore = remember { mutableStateOf(false) }
    val newsList = remember { mutableStateOf<List<NewsArticle>>(emptyList()) }
    val newsLoaded = remember { mutableStateOf(false) }

    // Keyed on userId. A reply with success=false shows its own message, an unparsable body shows
    // "加载失败", and a network error shows a retry hint. Contributions load afterwards, and any
    // failure there gives an empty list.
    LaunchedEffect(userId) {
        runCatching { JSONObject(Graph.api.get("/api/v1/app-user-profile.php?id=$userId", Graph.auth.validAccessToken())) }
            .onSuccess { o ->
                if (o.has("success") && !o.optBoolean("success")) failed.value = o.optString("message", "加载失败")
                else runCatching { ProfileData.parse(o) }.onSuccess { profile.value = it }.onFailure { failed.value = "加载失败" }
            }
            .onFailure { failed.value = "网络异常，请重试" }
        contribs.value = runCatching { ContribService.userContribs(userId) }.getOrDefault(emptyList())
    }
    // The snapshot read in this composition; the tab list and all header content use it.
    val p = profile.value
    val tabs = buildList {
        add("动态" to 0); add("发布" to 1)
        // The shop tab appears for users with products or a merchant name, and the news tab only
        // with at least one article. Moments and posts always show.
        if (p != null && (p.productCount > 0 || p.merchantName != null)) add("商品" to 2)
        if (p != null && p.newsCount > 0) add("资讯" to 3)
    }
    // Waits for the profile, then loads the selected tab's first page unless that tab has loaded
    // before, so returning to a tab keeps its list.
    LaunchedEffect(tab.intValue, p?.id) {
        if (p == null) return@LaunchedEffect
        when (tab.intValue) {
            0 -> if (!momentsLoaded.value) MomentsInitialLoad(momentsLoading, userId, momentsPage, momentsHasMore, moments, momentsLoaded)()
            1 -> if (!postsLoaded.value) PostsInitialLoad(userId, postsPage, postsHasMore, posts, postsLoaded)()
            2 -> if (!shopLoaded.value) loadShopInitially(shopLoading, userId, shopPage, shopSort, shopItems, shopCats, shopHasMore, shopLoaded)
            3 -> if (!newsLoaded.value) NewsInitialLoad(newsPage, newsHasMore, userId, newsList, newsLoaded)()
        }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        Row(Modifier.fillMaxWidth().background(Color(0xFF333333)).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backIcon)
            Spacer(Modifier.weight(1f))
            // Report and block are offered only on other users' profiles.
            if (p != null && !p.isSelf) {
                Box {
                    IconButton(onClick = { menuOpen.value = true }, content = moreIcon)
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        // Reporting needs login; the reason dialog below then sends it.
                        DropdownMenuItem(text = reportUserText, onClick = {
                            menuOpen.value = false
                            if (Graph.auth.isLoggedIn) reporting.value = true else onNeedLogin()
                        })
                        // The label follows the cached isBlocked, which toggleBlock updates from
                        // the server's answer.
                        DropdownMenuItem(text = { Text(if (p.isBlocked) "解除拉黑" else "拉黑该用户", color = lorveroRed) }, onClick = {
                            menuOpen.value = false
                            if (Graph.auth.isLoggedIn) scope.launch { toggleBlock(userId, context, profile) } else onNeedLogin()
                        })
                    }
                }
            }
        }
        // Until the profile exists, only the error or the spinner is drawn. return@Column skips
        // the list, but the dialogs after the Column are still composed.
        if (p == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // A failure message replaces the spinner once one is set.
                failed.value?.let { Text(it, color = Color.Gray) } ?: CircularProgressIndicator(color = lorveroRed)
            }
            return@Column
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // followBusy disables the follow button while a toggle is running.
            item { ProfileHeader(p, contribs.value.size, followBusy.value, onFollowOpen, onNavigate,
                onFollow = FollowToggleClick(onNeedLogin, scope, profile, followBusy, userId, context),
                onChat = OpenChatClick(onNeedLogin, scope, profile, chatConversation, context)) }
            item {
                // The tab row needs a position, not a key. For example, with tabs 动态, 发布, 资讯 and
                // tab key 3, the position is 2. A key missing from the list falls back to the
                // first tab.
                val selected = tabs.indexOfFirst { it.second == tab.intValue }.coerceAtLeast(0)
                TabRow(selectedTabIndex = selected, containerColor = Color.White, contentColor = lorveroRed) {
                    tabs.forEach { (title, key) -> Tab(selected = tab.intValue == key, onClick = { tab.intValue = key }, text = { Text(title) }) }
                }
            }
            when (tab.intValue) {
                0 -> {
                    // Keys carry a prefix for each tab, so ids of different kinds never clash
                    // within this LazyColumn.
                    items(moments.value, key = { "m${it.id}" }) { m ->
                        ProfileMomentRow(m, canDelete = p.isSelf) { deleteFor.value = m }
                        // Only the last row, and only while more pages remain, starts an append;
                        // the effect is keyed on that row's id. last() cannot fail here because
                        // the row being drawn is in the list.
                        if (m.id == moments.value.last().id && momentsHasMore.value) LaunchedEffect(m.id) {
                            loadMoments(momentsLoading, userId, momentsPage, momentsHasMore, moments, momentsLoaded, append = true)
                        }
                    }
                    if (momentsLoaded.value && moments.value.isEmpty()) item(content = noActivityHint)
                }
                1 -> {
                    items(posts.value, key = { "p${it.id}" }) { f ->
                        ProfileRow(f.title, listOfNotNull(f.price, f.time).joinToString(" · "), f.imageUrl) {
                            // The numeric id is the text after the last '-'. "a-42" gives 42, an
                            // id with no '-' is parsed whole, and anything non-numeric gives 0.
                            onDetail(f.type, f.id.substringAfterLast('-').toIntOrNull() ?: 0)
                        }
                        if (f.id == posts.value.last().id && postsHasMore.value) LaunchedEffect(f.id) {
                            loadPosts(userId, postsPage, postsHasMore, posts, postsLoaded, append = true)
                        }
                    }
                    if (postsLoaded.value && posts.value.isEmpty()) item(content = noPostsHint)
                }
                // A shop with categories is browsed by category, in a pane as tall as the page.
                2 -> if (shopCats.value.isNotEmpty()) item {
                    ShopCategoryBrowser(userId, shopCats.value, { onDetail("shopproduct", it) }, Modifier.fillParentMaxHeight())
                } else {
                    // Without categories, the products form a plain paged list like the other
                    // tabs.
                    items(shopItems.value, key = { "s${it.id}" }) { c ->
                        ProfileRow(c.nameZh, c.priceText, c.image) { onDetail("shopproduct", c.id) }
                        // If this fires while a page is still loading, loadShop's busy flag makes
                        // it return without fetching.
                        if (c.id == shopItems.value.last().id && shopHasMore.value) LaunchedEffect(c.id) {
                            loadShop(shopLoading, userId, shopPage, shopSort, shopItems, shopCats, shopHasMore, shopLoaded, append = true)
                        }
                    }
                    if (shopLoaded.value && shopItems.value.isEmpty()) item(content = noProductsHint)
                }
                else -> {
                    // This branch serves tab key 3 and any other key.
                    items(newsList.value, key = { "n${it.id}" }) { a ->
                        ProfileRow(a.title, a.timeAgo ?: "", a.images.firstOrNull()?.thumb) { onNewsOpen(a.id) }
                        if (a.id == newsList.value.last().id && newsHasMore.value) LaunchedEffect(a.id) {
                            loadNews(newsPage, newsHasMore, userId, newsList, newsLoaded, append = true)
                        }
                    }
                    if (newsLoaded.value && newsList.value.isEmpty()) item(content = noNewsHint)
                }
            }
            item(content = bottomSpacer)
        }
    }

    // Choosing a reason hides the dialog first, then sends the report in the background.
    if (reporting.value) {
        ReportReasonDialog(title = "举报该用户", onDismiss = { reporting.value = false }) { reason ->
            reporting.value = false
            scope.launch { reportUser(userId, reason, context) }
        }
    }
    // Confirming removes the moment from the list at once. The list as it was before is kept and
    // handed, with the state, to DeleteMomentRequest on the screen scope.
    deleteFor.value?.let { m ->
        AlertDialog(
            onDismissRequest = { deleteFor.value = null },
            title = deletePostTitle,
            confirmButton = {
                TextButton(onClick = {
                    deleteFor.value = null
                    val backup = moments.value
                    moments.value = backup.filterNot { it.id == m.id }
                    scope.launch { DeleteMomentRequest(m.id, backup, moments)(this) }
                }, content = deleteButtonText)
            },
            dismissButton = { TextButton(onClick = { deleteFor.value = null }, content = cancelButtonText) },
        )
    }
    // Shown while a conversation is set; its back action clears it.
    chatConversation.value?.let { c -> ChatRoomScreen(c, onBack = { chatConversation.value = null }) }
}

/**
 * Profile header: background banner, avatar, name and meta line, stats, then an action row that
 * depends on whose profile it is.
 */
@Composable
private fun ProfileHeader(
    p: ProfileData,
    contribCount: Int,
    followBusy: Boolean,
    onFollowOpen: (Int, Boolean, String) -> Unit,
    onNavigate: (String) -> Unit,
    onFollow: () -> Unit,
    onChat: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        Box(Modifier.fillMaxWidth().height(110.dp).background(Color(0xFF333333))) {
            AsyncImage(model = p.bgUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            AsyncImage(
                model = p.avatarUrl, contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.padding(top = 8.dp).size(72.dp).clip(CircleShape).background(Color(0xFFEEEEEE)),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.nickname, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (p.isVerified) Text("  已实名", color = Color(0xFF1677FF), fontSize = 11.sp)
            }
            // Missing parts are dropped. Age 25 alone gives "25岁", and with none of the three the
            // line is not drawn.
            val meta = listOfNotNull(p.gender, p.age?.let { "${it}岁" }, p.ipLocation?.let { "IP属地 $it" })
            if (meta.isNotEmpty()) Text(meta.joinToString(" · "), color = Color.Gray, fontSize = 12.sp)
            p.bio?.let { Text(it, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp)) }
            // For example, a certified merchant with an address reads "认证商家 · name · address".
            p.merchantName?.let { Text((if (p.merchantCertified) "认证商家 · " else "商家 · ") + it + (p.merchantAddress?.let { a -> " · $a" } ?: ""), color = Color(0xFF8C6D1F), fontSize = 12.sp) }
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                // Likes are shown but tapping them does nothing. The other three stats open the
                // follow list of that type.
                ProfileStat("获赞", p.likes) {}
                ProfileStat("互关", p.mutual) { onFollowOpen(p.id, p.isSelf, "mutual") }
                ProfileStat("关注", p.following) { onFollowOpen(p.id, p.isSelf, "following") }
                ProfileStat("粉丝", p.followers) { onFollowOpen(p.id, p.isSelf, "followers") }
            }
            if (contribCount > 0) {
                Text("🏆 为侨友圈贡献了 $contribCount 项功能 ›", color = Color(0xFFB8860B), fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp).clickable { onNavigate("contrib") })
            }
            // The owner sees a requests button instead of follow and chat, and a blocked user gets
            // a note with no buttons.
            if (p.isSelf) {
                OutlinedButton(onClick = { onFollowOpen(p.id, true, "requests") }, modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)) { Text("关注请求") }
            } else if (p.isBlocked) {
                Text("你已拉黑该用户", color = Color.Gray, fontSize = 13.sp, modifier = Modifier.padding(bottom = 12.dp))
            } else {
                Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(
                        onClick = onFollow, enabled = !followBusy, modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = if (p.isFollowing || p.isRequested) Color(0xFFBBBBBB) else lorveroRed),
                    ) { Text(when { p.isFollowing -> "已关注"; p.isRequested -> "已申请"; else -> "关注" }) }
                    OutlinedButton(onClick = onChat, modifier = Modifier.weight(1f)) { Text("私信") }
                }
            }
        }
    }
}

/**
 * A number above its label, with the whole column tappable.
 */
@Composable
private fun ProfileStat(label: String, value: Int, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$value", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = Color.Gray, fontSize = 12.sp)
    }
}

/**
 * One moment: relative time, a delete link for the owner, text, up to three thumbnails and counts.
 */
@Composable
private fun ProfileMomentRow(m: Moment, canDelete: Boolean, onDelete: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 1.dp).background(Color.White).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(momentTimeAgo(m.createdAt), color = Color.Gray, fontSize = 12.sp, modifier = Modifier.weight(1f))
            if (canDelete) Text("删除", color = lorveroRed, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onDelete))
        }
        m.content?.let { Text(it, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp)) }
        if (m.media.isNotEmpty()) {
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Only the first three media are shown, and a missing thumbnail falls back to the
                // cover.
                m.media.take(3).forEach { img ->
                    AsyncImage(model = img.thumbUrl ?: img.coverUrl, contentDescription = null, contentScale = ContentScale.Crop,
                        modifier = Modifier.size(80.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFFEEEEEE)))
                }
            }
        }
        Text("♥ ${m.likeCount} · 评论 ${m.commentCount}", color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

/**
 * Shared row for posts, products and news: thumbnail, title of up to two lines and an optional
 * subtitle.
 */
@Composable
private fun ProfileRow(title: String, sub: String, image: String?, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 1.dp).background(Color.White).clickable(onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(model = image, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFFEEEEEE)))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, maxLines = 2)
            // An empty subtitle draws nothing.
            if (sub.isNotEmpty()) Text(sub, color = Color.Gray, fontSize = 12.sp)
        }
    }
}
