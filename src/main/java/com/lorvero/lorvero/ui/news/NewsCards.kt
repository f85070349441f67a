/*
 * Renders one news article as a full-screen Compose card: an image carousel at the top, a meta
 * row, a clipped title and content preview, and a column of action buttons drawn over the
 * bottom-right corner. Tapping the body opens a fixed-height bottom sheet with the full text,
 * every image and a bar pinned to the bottom with the same actions. Like, favorite and follow go
 * through NewsViewModel with onNeedLogin passed along. Every flag and count shown is read from the
 * NewsArticle argument, so new values appear only when the caller recomposes with an updated
 * article. Which sheets, menus and dialogs are open is held in remembered local state.
 */
package com.lorvero.lorvero.ui.news

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.RemoveRedEye
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.common.ReportReasonDialog
import com.lorvero.lorvero.ui.theme.LorveroRed
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 全屏单条资讯卡：大首图(多图轮播) + 标题 + 正文预览 + 右侧操作列 + 点击看全文。 */
@Composable
fun NewsArticleCard(
    article: NewsArticle,
    vm: NewsViewModel,
    onNeedLogin: () -> Unit,
    onOpenUser: (Int) -> Unit,
) {
    // These two flags are independent, so both can be true at once. The comment sheet is composed
    // after the detail sheet and can be opened from either the rail or the detail sheet's bar.
    var showDetail by remember { mutableStateOf(false) }
    var showComment by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // The body column fills the box, and the action rail is a later child aligned to BottomEnd, so
    // it is drawn over the body.
    Box(Modifier.fillMaxSize().background(Color.White)) {
        // 主体：首图 + 标题 + 正文预览（占满），点击打开详情
        Column(
            Modifier.fillMaxSize().clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { showDetail = true }
        ) {
            // The carousel comes first in the column, so the text below it starts after whatever
            // height the carousel chose: the full pager or the shorter placeholder.
            CoverCarousel(article)
            // Meta, title and preview share 16dp side padding; the preview adds its own right
            // inset on top of this.
            Column(Modifier.padding(horizontal = 16.dp).padding(top = 12.dp)) {
                MetaRow(article)
                Spacer(Modifier.height(8.dp))
                // The title is capped at three lines with an ellipsis, so a long headline cannot
                // push the preview off the card.
                Text(
                    article.title,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 26.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(8.dp))
                // The preview is cut at six lines. The 56dp end padding keeps room on the right
                // side, where the action rail sits over the card.
                Text(
                    article.content,
                    color = Color(0xFF333333),
                    fontSize = 15.sp,
                    lineHeight = 24.sp,
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(end = 56.dp),
                )
                Spacer(Modifier.height(6.dp))
                // This label has no click handler of its own. The tap is caught by the clickable
                // column around it, which sets showDetail.
                Text("查看全文 ›", color = LorveroRed, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The source line and its spacer appear only when sourceName is non-null and
                    // non-empty. Otherwise the eye icon and view count move to the start of the
                    // row.
                    article.sourceName?.let {
                        if (it.isNotEmpty()) {
                            Text("来源：${article.sourceName}", color = Color.LightGray, fontSize = 12.sp)
                            Spacer(Modifier.width(10.dp))
                        }
                    }
                    // The view count is always shown, including zero, unlike the rail buttons,
                    // which swap a zero count for a word.
                    Icon(Icons.Filled.RemoveRedEye, null, modifier = Modifier.size(12.dp), tint = Color.LightGray)
                    Spacer(Modifier.width(3.dp))
                    Text("${article.viewCount}", color = Color.LightGray, fontSize = 12.sp)
                }
            }
        }
        // 右侧操作列
        ActionRail(
            article = article,
            vm = vm,
            onNeedLogin = onNeedLogin,
            onOpenUser = onOpenUser,
            onComment = { showComment = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 26.dp),
        )
    }

    // Closing comments clears only showComment. Since showDetail is left as it was, the reader
    // returns to the detail sheet they came from.
    if (showDetail) {
        NewsDetailSheet(
            article = article,
            vm = vm,
            onNeedLogin = onNeedLogin,
            onOpenUser = onOpenUser,
            onComment = { showComment = true },   // 只打开评论层，不动详情层(避免抖动)
            onDismiss = { showDetail = false },
        )
    }
    // The comment sheet gets its own dismiss lambda, so closing it never touches showDetail.
    if (showComment) {
        NewsCommentSheet(article, vm, onNeedLogin, onDismiss = { showComment = false })
    }
}

// ── 首图：多图轮播 ────────────────────────────────────────────

@Composable
private fun CoverCarousel(article: NewsArticle) {
    // The sizes scale with the screen height in dp. For example, an 800dp screen gives an 800 ×
    // 0.34 = 272dp pager.
    val screenH = LocalConfiguration.current.screenHeightDp
    val height = (screenH * 0.34f).dp

    // With no images, a shorter gradient placeholder is shown, 55% of the pager height (272 × 0.55
    // ≈ 150dp on that screen). The early return means no pager state or auto-scroll effect is
    // created.
    if (article.images.isEmpty()) {
        Box(
            Modifier.fillMaxWidth().height(height * 0.55f)
                .background(Brush.linearGradient(listOf(Color(0xFFFFF1F0), Color(0xFFFFF7E6)))),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Newspaper, null, modifier = Modifier.size(46.dp), tint = LorveroRed.copy(alpha = 0.25f))
        }
        return
    }

    // The page count is read through a lambda, so the pager sees the current image list size each
    // time it asks.
    val pagerState = rememberPagerState(pageCount = { article.images.size })
    // 多图时自动轮播
    LaunchedEffect(article.id) {
        // With one image the loop never runs and the effect finishes at once. With several, it
        // runs until the effect is cancelled, at which point delay throws and ends it.
        while (article.images.size > 1) {
            delay(4000)
            // The target wraps around with modulo: with 3 images, page 2 goes to (2 + 1) % 3 = 0.
            // runCatching drops an exception from the animation, such as a user drag cancelling
            // it, so the loop goes on to the next 4-second wait.
            runCatching { pagerState.animateScrollToPage((pagerState.currentPage + 1) % article.images.size) }
        }
    }

    Box {
        // Each page loads the image's preview URL cropped to fill the 272dp-style band, so images
        // of any aspect ratio fill it edge to edge.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().height(height)) { page ->
            AsyncImage(
                model = article.images[page].preview,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // The page dots are drawn only when there is more than one image, matching the condition
        // that drives auto-scroll.
        if (article.images.size > 1) {
            Row(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // There is one 6dp dot per image. Only the dot for pagerState.currentPage is fully
                // white; the rest use 45% alpha, and recomposition moves the highlight as the page
                // changes.
                repeat(article.images.size) { i ->
                    Box(
                        Modifier.size(6.dp)
                            .background(
                                if (i == pagerState.currentPage) Color.White else Color.White.copy(alpha = 0.45f),
                                CircleShape,
                            ),
                    )
                }
            }
        }
    }
}

/**
 * Used by both the card and the detail sheet. A missing category or subcategory drops that item
 * together with its spacer, and a null timeAgo shows an empty text.
 */
@Composable
fun MetaRow(article: NewsArticle) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        article.category?.let {
            Text(
                it.nameZh,
                color = LorveroRed,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.background(LorveroRed.copy(alpha = 0.08f), CircleShape).padding(horizontal = 8.dp, vertical = 2.dp),
            )
            Spacer(Modifier.width(6.dp))
        }
        article.subcategory?.let {
            Text(it.nameZh, color = Color.Gray, fontSize = 11.sp)
            Spacer(Modifier.width(6.dp))
        }
        Text(article.timeAgo ?: "", color = Color.LightGray, fontSize = 11.5.sp)
    }
}

// ── 右侧操作列：头像 / 赞 / 评 / 藏 / 转 / 更多 ───

@Composable
private fun ActionRail(
    article: NewsArticle,
    vm: NewsViewModel,
    onNeedLogin: () -> Unit,
    onOpenUser: (Int) -> Unit,
    onComment: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // myId is null whenever the auth user flow holds no user. The follow badge below treats that
    // case as "not the publisher".
    val myId = Graph.auth.user.collectAsState().value?.id
    // showMenu controls the overflow dropdown and showReport controls the reason dialog. The
    // report item sets showMenu false before it sets showReport, so only one of them is shown at a
    // time.
    var showMenu by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }

    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // 头像 + 关注
        Box(contentAlignment = Alignment.TopStart) {
            AsyncImage(
                model = article.publisher.avatarUrl,
                contentDescription = null,
                modifier = Modifier.size(42.dp).clip(CircleShape).background(Color(0xFFDDDDDD))
                    .clickable { onOpenUser(article.publisher.id) },
                contentScale = ContentScale.Crop,
            )
            // The plus badge shows only when the user is not yet following and the publisher is
            // not the signed-in user. A logged-out viewer sees it on every article, and the tap is
            // passed to toggleFollow along with onNeedLogin.
            if (!article.publisher.isFollowing && (myId == null || article.publisher.id != myId)) {
                Box(
                    Modifier.align(Alignment.BottomCenter).size(17.dp).background(LorveroRed, CircleShape).clickable {
                        vm.toggleFollow(article, onNeedLogin)
                    },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Add, "关注", modifier = Modifier.size(12.dp), tint = Color.White) }
            }
        }
        // Like state picks both the icon and the tint: a filled red heart when liked, an outlined
        // dark one otherwise.
        RailButton(
            icon = if (article.isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            tint = if (article.isLiked) LorveroRed else Color(0xFF333333),
            count = article.likeCount,
            label = "赞",
            onClick = { vm.toggleLike(article, onNeedLogin) },
        )
        // Comment has no view-model call here. It only raises the card's showComment flag through
        // onComment.
        RailButton(
            icon = Icons.Filled.ChatBubbleOutline,
            tint = Color(0xFF333333),
            count = article.commentCount,
            label = "评论",
            onClick = onComment,
        )
        // Favorite mirrors like: a filled amber star when favorited, an outlined dark star
        // otherwise.
        RailButton(
            icon = if (article.isFavorited) Icons.Filled.Star else Icons.Filled.StarBorder,
            tint = if (article.isFavorited) Color(0xFFFAAD14) else Color(0xFF333333),
            count = article.favoriteCount,
            label = "收藏",
            onClick = { vm.toggleFavorite(article, onNeedLogin) },
        )
        // Sharing from the rail has no login check. It calls trackShare and then opens the system
        // chooser with the title and shareUrl on two lines.
        RailButton(
            icon = Icons.Filled.Reply,
            tint = Color(0xFF333333),
            count = article.shareCount,
            label = "转发",
            onClick = {
                vm.trackShare(article)
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, "${article.title}\n${article.shareUrl}")
                }
                context.startActivity(Intent.createChooser(send, "转发资讯"))
            },
        )
        // 更多（举报 / 分享）
        Box(contentAlignment = Alignment.TopStart) {
            Icon(
                Icons.Filled.MoreHoriz,
                contentDescription = "更多",
                modifier = Modifier.size(24.dp).clickable { showMenu = true },
                tint = Color(0xFF333333),
            )
            // The dropdown sits in the same Box as the icon, so it opens anchored to the more
            // button.
            DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                // Reporting needs a login. Logged-out users get onNeedLogin instead of the reason
                // dialog.
                DropdownMenuItem(
                    text = { Text("举报") },
                    onClick = {
                        showMenu = false
                        if (Graph.auth.isLoggedIn) showReport = true else onNeedLogin()
                    },
                )
                DropdownMenuItem(
                    text = { Text("分享") },
                    onClick = {
                        showMenu = false
                        if (!Graph.auth.isLoggedIn) { onNeedLogin(); return@DropdownMenuItem }
                        scope.launch {
                            // Sharing from the menu needs login and calls shareNews before the
                            // chooser opens. If building the text, the request or startActivity
                            // throws, a short message is shown and no chooser appears.
                            runCatching {
                                // The share text is built from a string resource with the title
                                // and URL as format arguments, unlike the rail's plain two-line
                                // text.
                                val text = context.getString(com.lorvero.lorvero.R.string.news_share_body, article.title, article.shareUrl)
                                Graph.api.shareNews(article.id)
                                val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
                                context.startActivity(Intent.createChooser(send, context.getString(com.lorvero.lorvero.R.string.share_dialog_title)))
                            }.onFailure {
                                // A CancellationException, for example when the rail's scope ends
                                // because the card leaves composition, produces no toast. Any
                                // other failure shows a short message.
                                if (it !is kotlinx.coroutines.CancellationException) {
                                    Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    },
                )
            }
        }
    }

    // Picking a reason closes the dialog before reportArticle is launched. runCatching discards
    // any failure, so the user sees no outcome either way.
    if (showReport) {
        ReportReasonDialog(
            title = "举报该资讯",
            onDismiss = { showReport = false },
            onPick = { reason ->
                showReport = false
                scope.launch {
                    runCatching {
                        reportArticle(context, article, reason)
                    }
                }
            },
        )
    }
}

/**
 * Shows the count only when it is positive. For example, 12 likes shows "12" and 0 likes shows
 * "赞", the label, which also serves as the icon's content description.
 */
@Composable
private fun RailButton(icon: ImageVector, tint: Color, count: Int, label: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(26.dp), tint = tint)
        Text(if (count > 0) "$count" else label, color = Color.Gray, fontSize = 11.sp)
    }
}

// ── 点赞/评论/收藏/转发 底部按钮条 ────────────────────────

@Composable
private fun BarButton(icon: ImageVector, tint: Color, label: String, onClick: () -> Unit) {
    // Unlike RailButton, this takes a ready-made label. Each caller in the detail bar chooses
    // between its count and a word itself.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp), tint = tint)
        Text(label, color = Color.Gray, fontSize = 10.5.sp)
    }
}

// ── 详情底部面板（图文详情 + 互动按钮条，始终可见） ──────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewsDetailSheet(
    article: NewsArticle,
    vm: NewsViewModel,
    onNeedLogin: () -> Unit,
    onOpenUser: (Int) -> Unit,
    onComment: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // This is the same signed-in user check as the rail. When no one is logged in, the follow
    // button is shown for every publisher.
    val myId = Graph.auth.user.collectAsState().value?.id
    val screenH = LocalConfiguration.current.screenHeightDp
    // The sheet has a fixed height rather than wrapping its content. For example, an 800dp screen
    // gives 800 × 0.88 = 704dp.
    val sheetHeight = (screenH * 0.88f).dp          // 固定高度
    // 正文内部滚动：滚到底后把剩余的上滑吞掉
    val bodySwallow = remember { object : NestedScrollConnection {
        /**
         * After the body's own scroll has used what it can, any leftover upward delta (negative y,
         * content already at the bottom) is reported as consumed so it does not reach the sheet.
         * Leftover downward delta is passed on, so dragging down at the top can still pull the
         * sheet closed.
         */
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
            if (available.y < 0) Offset(0f, available.y) else Offset.Zero
        /**
         * Flings follow the same rule as drags. Upward leftover velocity is absorbed, and downward
         * leftover velocity reaches the sheet.
         */
        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
            if (available.y < 0) Velocity(0f, available.y) else Velocity.Zero
    } }

    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
    // halfway.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White,
    ) {
        // The column is pinned to sheetHeight, so the weighted body below takes whatever the
        // header and the bottom bar leave.
        Column(Modifier.fillMaxWidth().height(sheetHeight)) {   // 88% 屏高：图文 + 互动按钮条
            // 作者 + 关注
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = article.publisher.avatarUrl,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp).clip(CircleShape).background(Color(0xFFDDDDDD))
                        .clickable {
                            // The detail sheet is dismissed before the profile is opened, so the
                            // user page does not appear under a still-open sheet.
                            onDismiss()
                            onOpenUser(article.publisher.id)
                        },
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(8.dp))
                Text(article.publisher.nickname, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                // The follow button is hidden on the signed-in user's own articles.
                if (myId == null || article.publisher.id != myId) {
                    // Both branches pass a Brush. When following, a two-stop gradient of the same
                    // grey gives a flat fill with gray text; otherwise a red-to-orange gradient
                    // with white text is used.
                    Text(
                        if (article.publisher.isFollowing) "已关注" else "关注",
                        modifier = Modifier
                            .background(
                                if (article.publisher.isFollowing) Brush.horizontalGradient(listOf(Color(0xFFEEEEEE), Color(0xFFEEEEEE)))
                                else Brush.horizontalGradient(listOf(LorveroRed, Color(0xFFFF7A45))),
                                CircleShape,
                            )
                            .clickable { vm.toggleFollow(article, onNeedLogin) }
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                        color = if (article.publisher.isFollowing) Color.Gray else Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            HorizontalDivider(color = Color(0xFFEDEDED), thickness = 0.5.dp)
            // nestedScroll is placed before verticalScroll, so bodySwallow acts as the parent of
            // the scroll and receives its leftovers. weight(1f) keeps the bar at the bottom
            // however short the content is.
            Column(
                Modifier
                    .weight(1f)                     // 图文占满，互动按钮贴底
                    .nestedScroll(bodySwallow)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Text(article.title, fontSize = 21.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MetaRow(article)
                    Spacer(Modifier.width(8.dp))
                    Icon(Icons.Filled.RemoveRedEye, null, modifier = Modifier.size(12.dp), tint = Color.LightGray)
                    Spacer(Modifier.width(3.dp))
                    Text("${article.viewCount}", color = Color.LightGray, fontSize = 11.5.sp)
                }
                Spacer(Modifier.height(12.dp))
                Text(article.content, color = Color(0xFF222222), fontSize = 16.sp, lineHeight = 27.sp)
                Spacer(Modifier.height(12.dp))
                // Every image is listed here, not only the carousel's current one. FillWidth keeps
                // each image's aspect ratio at full width, so heights vary.
                article.images.forEach { img ->
                    AsyncImage(
                        model = img.preview,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.FillWidth,
                    )
                }
                // This uses the same non-null, non-empty rule as the card, with no spacer after
                // it.
                article.sourceName?.let {
                    if (it.isNotEmpty()) Text("来源：${article.sourceName}", color = Color.LightGray, fontSize = 12.sp)
                }
                Spacer(Modifier.height(20.dp))
            }
            HorizontalDivider(color = Color(0xFFEDEDED), thickness = 0.5.dp)
            // navigationBarsPadding keeps the bar's buttons above the system navigation bar inside
            // the fixed-height sheet.
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 8.dp),   // 避开系统导航栏
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label shows the like count when it is positive and "点赞" otherwise. The tap
                // goes through toggleLike with onNeedLogin, the same as the rail.
                BarButton(
                    icon = if (article.isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    tint = if (article.isLiked) LorveroRed else Color(0xFF333333),
                    label = if (article.likeCount > 0) "${article.likeCount}" else "点赞",
                    onClick = { vm.toggleLike(article, onNeedLogin) },
                )
                // The comment button calls onComment, which the card maps to opening the comment
                // sheet while leaving this sheet open.
                BarButton(
                    icon = Icons.Filled.ChatBubbleOutline,
                    tint = Color(0xFF333333),
                    label = if (article.commentCount > 0) "${article.commentCount}" else "评论",
                    onClick = onComment,
                )
                BarButton(
                    icon = if (article.isFavorited) Icons.Filled.Star else Icons.Filled.StarBorder,
                    tint = if (article.isFavorited) Color(0xFFFAAD14) else Color(0xFF333333),
                    label = if (article.favoriteCount > 0) "${article.favoriteCount}" else "收藏",
                    onClick = { vm.toggleFavorite(article, onNeedLogin) },
                )
                // This does the same as the rail's share: trackShare, then a two-line title and
                // URL text in the chooser, with no login check.
                BarButton(
                    icon = Icons.Filled.Reply,
                    tint = Color(0xFF333333),
                    label = "转发",
                    onClick = {
                        vm.trackShare(article)
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "${article.title}\n${article.shareUrl}")
                        }
                        context.startActivity(Intent.createChooser(send, "转发资讯"))
                    },
                )
            }
        }
    }
}
