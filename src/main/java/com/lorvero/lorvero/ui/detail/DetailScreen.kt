package com.lorvero.lorvero.ui.detail

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.home.FeedCard
import com.lorvero.lorvero.ui.home.FeedItem
import com.lorvero.lorvero.ui.home.FeedPage
import com.lorvero.lorvero.ui.profile.ViewHistoryStore
import com.lorvero.lorvero.ui.theme.LorveroRed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface

/**
 * 信息详情（classified / demand / product）：媒体轮播、标题价格、属性、描述、发布者，
 * 底部"在线聊"；右上角分享与举报；下方"为你推荐"。
 */
@Composable
fun DetailScreen(type: String, id: Int, onBack: () -> Unit, onNavigate: (String, Int) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val detail = remember(type, id) { mutableStateOf<ItemDetail?>(null) }
    val error = remember(type, id) { mutableStateOf<String?>(null) }
    val recommend = remember(type, id) { mutableStateOf<List<FeedItem>>(emptyList()) }
    val reportOpen = remember { mutableStateOf(false) }
    val lightbox = remember { mutableStateOf<Int?>(null) }

    LaunchedEffect(type, id) {
        runCatching {
            ItemDetail.parse(Graph.api.get("${ItemDetail.endpoint(type)}?id=$id", Graph.auth.validAccessToken()))
        }.onSuccess { d ->
            detail.value = d
            ViewHistoryStore.record(context, type, id, d.title, d.images.firstOrNull(), d.price)
        }.onFailure { error.value = "加载失败，请重试" }
        // 为你推荐：取首页信息流，去掉当前这条。
        runCatching { FeedPage.parse(Graph.api.get("/api/v1/app-home-feed.php?limit=20&cursor=")) }
            .onSuccess { page -> recommend.value = page.items.filter { it.id != "$type-$id" } }
    }

    val d = detail.value
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F7F7))) {
        Row(
            Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, content = ComposableSingletonsDetailScreen.backIcon)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = {
                val text = listOfNotNull(d?.title, d?.price).joinToString(" ")
                runCatching {
                    context.startActivity(Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "分享"))
                }
            }, content = ComposableSingletonsDetailScreen.shareIcon)
            IconButton(onClick = { reportOpen.value = true }, content = ComposableSingletonsDetailScreen.moreIcon)
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                d != null -> DetailBody(d, recommend.value, onNavigate) { lightbox.value = it }
                error.value != null -> Text(error.value!!, color = Color.Gray, modifier = Modifier.align(Alignment.Center))
                else -> CircularProgressIndicator(color = LorveroRed, modifier = Modifier.align(Alignment.Center))
            }
        }
        if (d != null) {
            Row(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(12.dp)) {
                // 在线聊：打开发布者留下的 WhatsApp。
                val phone = d.whatsapp?.filter { it.isDigit() }.orEmpty()
                Button(
                    onClick = {
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$phone"))) }
                    },
                    enabled = phone.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = LorveroRed),
                    content = ComposableSingletonsDetailScreen.chatButtonContent,
                )
            }
        }
    }

    if (reportOpen.value) {
        DetailReportDialog(
            onDismiss = { reportOpen.value = false },
            onSubmit = { reason, description ->
                reportOpen.value = false
                // The toast at the end of submitReport must be shown on the main thread.
                scope.launch(Dispatchers.Main) { submitReport(context, type, id, reason, description) }
            },
        )
    }
    val images = d?.media?.filter { !it.isVideo }?.mapNotNull { it.url }.orEmpty()
    lightbox.value?.let { start ->
        ImageLightbox(images = images, startIndex = start, onDismiss = { lightbox.value = null })
    }
}

@Composable
private fun DetailBody(d: ItemDetail, recommend: List<FeedItem>, onNavigate: (String, Int) -> Unit, onOpenImage: (Int) -> Unit) {
    LazyColumn(Modifier.fillMaxSize()) {
        if (d.media.isNotEmpty()) item { DetailMediaPager(d.media, onOpenImage) }
        item {
            Column(Modifier.fillMaxWidth().background(Color.White).padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    (d.price ?: d.priceLabel)?.let {
                        Text(it, color = LorveroRed, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                    }
                    d.badge?.let {
                        Text(it, color = Color.White, fontSize = 11.sp,
                            modifier = Modifier.background(LorveroRed, RoundedCornerShape(4.dp)).padding(horizontal = 5.dp, vertical = 1.dp))
                    }
                }
                Text(d.title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
                val tags = listOfNotNull(d.sceneName, d.catName).joinToString(" · ")
                if (tags.isNotEmpty()) Text(tags, color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                Text(
                    listOfNotNull(d.createdAt, "浏览 ${d.views}").joinToString("  "),
                    color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        if (d.attrs.isNotEmpty()) item {
            Column(Modifier.fillMaxWidth().padding(top = 8.dp).background(Color.White).padding(14.dp)) {
                d.attrs.forEach { a ->
                    Row(Modifier.padding(vertical = 3.dp)) {
                        Text(a.label, color = Color.Gray, fontSize = 14.sp, modifier = Modifier.width(90.dp))
                        Text(a.value, fontSize = 14.sp)
                    }
                }
            }
        }
        item {
            Column(Modifier.fillMaxWidth().padding(top = 8.dp).background(Color.White).padding(14.dp)) {
                d.description?.let { Text(it, fontSize = 15.sp, lineHeight = 22.sp) }
                d.location?.let { Text("📍 $it", color = Color.Gray, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
            }
        }
        d.publisher?.let { p ->
            item {
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp).background(Color.White).padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AsyncImage(p.avatarUrl, null, Modifier.size(40.dp).clip(CircleShape).background(Color(0xFFEEEEEE)), contentScale = ContentScale.Crop)
                    Spacer(Modifier.width(10.dp))
                    Text(p.name, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    if (p.isMerchant) Tag("商家")
                    if (p.isCertified) Tag("已认证")
                }
            }
        }
        if (recommend.isNotEmpty()) {
            item(content = ComposableSingletonsDetailScreen.recommendHeader)
            items(recommend.chunked(2)) { row ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    row.forEach { item ->
                        Box(Modifier.weight(1f)) {
                            FeedCard(item, null) {
                                item.id.substringAfterLast('-').toIntOrNull()?.let { onNavigate(item.type, it) }
                            }
                        }
                    }
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun Tag(text: String) {
    Text(text, color = LorveroRed, fontSize = 11.sp,
        modifier = Modifier.padding(start = 6.dp).background(LorveroRed.copy(alpha = 0.1f), RoundedCornerShape(4.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp))
}

/** 图片/视频混排轮播；当前页是视频时由 syncDetailPlayback 播放。 */
@Composable
private fun DetailMediaPager(media: List<DetailMedia>, onOpenImage: (Int) -> Unit) {
    val context = LocalContext.current
    val pager = rememberPagerState { media.size }
    val hasVideo = media.any { it.isVideo }
    val detailPlayer = remember(hasVideo) { if (hasVideo) ExoPlayer.Builder(context).build() else null }
    if (detailPlayer != null) DisposableEffect(detailPlayer) { DetailPlayerDisposable(detailPlayer) }
    val muted = remember { mutableStateOf(true) }
    val fullscreenUrl = remember { mutableStateOf<String?>(null) }
    val loadedUrl = remember { mutableStateOf<String?>(null) }
    if (detailPlayer != null) {
        LaunchedEffect(pager.currentPage, muted.value) {
            syncDetailPlayback(detailPlayer, media, pager, muted, fullscreenUrl, loadedUrl)
        }
    }
    Box(Modifier.fillMaxWidth().aspectRatio(1f).background(Color.Black)) {
        HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
            val m = media[page]
            if (m.isVideo && detailPlayer != null && page == pager.currentPage) {
                AndroidView(
                    factory = { PlayerView(it).apply { useController = false } },
                    update = { it.player = detailPlayer },
                    onRelease = { it.player = null },
                    modifier = Modifier.fillMaxSize().clickable { muted.value = !muted.value },
                )
            } else {
                // Only image pages open the viewer, at their place among the images.
                val imageIndex = media.take(page).count { !it.isVideo }
                AsyncImage(
                    m.displayUrl, if (m.isVideo) null else "查看大图",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize().clickable(enabled = !m.isVideo) { onOpenImage(imageIndex) },
                )
            }
        }
        if (media.size > 1) {
            Text(
                "${pager.currentPage + 1}/${media.size}", color = Color.White, fontSize = 12.sp,
                modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp)
                    .background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}

/**
 * Shared `@Composable` lambdas used by the detail screen.
 *
 * - [backIcon]: Back navigation [Icons.AutoMirrored.Filled.ArrowBack].
 * - [shareIcon]: Share action [Icons.Filled.Share].
 * - [moreIcon]: More actions [Icons.Filled.MoreHoriz].
 * - [chatButtonContent]: "在线聊" (Online chat) button content.
 * - [recommendHeader]: [LazyItemScope] "为你推荐" (For you) recommendation section header.
 */
object ComposableSingletonsDetailScreen {
    /**
     * The AutoMirrored icon flips horizontally in right-to-left layouts, so back keeps pointing
     * toward the start edge.
     */
    internal val backIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = Color.Black,
            )
        }

    /**
     * This is sized to 18dp, below the 24dp Material icon default, unlike backIcon and moreIcon.
     */
    internal val shareIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Share,
                contentDescription = "分享",
                modifier = Modifier.size(18.dp),
                tint = Color.Black,
            )
        }

    /**
     * This is left at the default icon size, unlike shareIcon.
     */
    internal val moreIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.MoreHoriz,
                contentDescription = "更多",
                tint = Color.Black,
            )
        }

    /**
     * The LazyItemScope receiver means this can only be used as a lazy list item. The spacer
     * leaves an 8dp gap above the white header band.
     */
    internal val recommendHeader: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(modifier = Modifier.height(8.dp))
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
                Text(
                    "为你推荐",
                    modifier = Modifier.padding(start = 14.dp, top = 14.dp, bottom = 4.dp),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

    /**
     * contentDescription is null because the adjacent text already labels the button, so
     * accessibility services skip the icon.
     */
    internal val chatButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.ChatBubbleOutline,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(4.dp))
            Text("在线聊", fontSize = 16.sp)
        }
}
