/*
 * Shows a paged feed of forex posts with an in-page composer, a comment sheet and a comment report
 * dialog. ForexTalkScreen keeps the post list in one MutableState that it fills from
 * ForexRepository page by page. It hands that same state to each PostRow, whose like, delete and
 * block actions write their results straight back into it. Paging runs off a derived flag that
 * turns true when the list is scrolled to its end, which triggers loadMore. The composer sheet
 * keeps its state in ForexTalkComposer and passes the holders down to ForexTalkSheetContent, and a
 * successful post closes the sheet and reloads page 1.
 */
package com.lorvero.lorvero.ui.forex

import android.content.Context
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.ModeComment
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.common.ReportReasonDialog
import com.lorvero.lorvero.ui.common.ugcToggleBlock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 汇友圈:全站汇评/抓面信息流,页内"写评论"。
 * 复用 [ReportReasonDialog] 举报评论。
 */

@Composable
fun ForexTalkScreen(onOpenUser: (userId: Int) -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val listState = rememberLazyListState()
    // Kept as a MutableState holder, not only a delegate, so that PostRow and the action classes
    // can replace the list from outside this function.
    val postsState = remember { mutableStateOf(listOf<FXPost>()) }
    var posts by postsState
    // Last page merged into posts. loadFirst resets it to 1, and loadMore raises it only after a
    // non-empty page.
    var page by remember { mutableStateOf(1) }
    // Set false by an empty page. An empty first page also sets it false, so loadMore never asks
    // for page 2 of an empty feed.
    var hasMore by remember { mutableStateOf(true) }
    // Covers only the first fetch in the LaunchedEffect below. Refreshes after posting leave it
    // false, so the list stays on screen while page 1 reloads.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var showComposer by remember { mutableStateOf(false) }
    // Id of the post whose comment sheet is open. Null means no sheet is shown.
    var commentSheet by remember { mutableStateOf<Int?>(null) }
    // Id of the comment being reported. A non-null value shows ReportReasonDialog.
    var reportTarget by remember { mutableStateOf<Int?>(null) }

    // 重新拉取第一页,重置页码与"是否还有更多"
    suspend fun loadFirst() {
        // On success the whole list is replaced, so rows added by earlier loadMore calls are
        // dropped. On failure a toast shows the error, and posts and page stay as they were.
        runCatching { ForexRepository.listPosts(1) }.onSuccess { list ->
            posts = list
            page = 1
            // Page 1 with 20 posts gives hasMore = true, and loadMore will then ask for page 2.
            hasMore = list.isNotEmpty()
        }.onFailure { if (it is CancellationException) throw it; Toast.makeText(ctx, it.message ?: "加载失败", Toast.LENGTH_SHORT).show() }
    }

    // 追加下一页;没有更多或正在加载时跳过
    suspend fun loadMore() {
        // The loadingMore guard stops a second request for the same page when the effect below
        // fires again before this one returns.
        if (!hasMore || loadingMore) return
        loadingMore = true
        // No onFailure branch here, so a failed page leaves page and hasMore unchanged. The next
        // time the end is reached, the same page is requested again.
        runCatching { ForexRepository.listPosts(page + 1) }.onSuccess { list ->
            if (list.isEmpty()) hasMore = false
            else {
                // Drops duplicates by id and keeps the first copy. If page 2 repeats id 37 from
                // page 1, the older row stays and the list grows by one fewer.
                posts = (posts + list).distinctBy { it.id }
                page += 1
            }
        }
        // Reset after the request finishes either way, so the spinner item disappears and the next
        // page can be requested.
        loadingMore = false
    }

    // Keyed on Unit, so the first page loads once when the screen enters composition. loading is
    // cleared even if the fetch fails, and an empty list then shows the empty text.
    LaunchedEffect(Unit) {
        loading = true
        loadFirst()
        loading = false
    }
    val reachedEnd by remember {
        derivedStateOf {
            // Read inside derivedStateOf, so scrolling recomposes readers only when the boolean
            // result changes, not on every layout pass.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            // True when the last visible row is the last post or one of the spinner and spacer
            // rows after it.
            last != null && last.index >= posts.size - 1 && posts.isNotEmpty()
        }
    }
    // Keyed on the derived value and the post count, so this runs again when reachedEnd changes
    // or rows are appended while the end is still visible.
    LaunchedEffect(reachedEnd, posts.size) {
        // With 20 posts, the last visible index 19 (or 20 or 21 for the spinner and spacer) makes
        // reachedEnd true, and page 2 is requested.
        if (reachedEnd) loadMore()
    }

    Box(Modifier.fillMaxSize()) {
        // Branch order matters. loading is checked first so the spinner covers the empty posts
        // list during the first fetch, instead of the empty message.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = FXColor.brand)
            }
            posts.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("还没有汇评,来发第一条", color = Color(0xFF999999), fontSize = 13.sp)
            }
            else -> LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
            ) {
                // Keying by id keeps each row's remembered state, such as its open menu, with the
                // same post when rows are removed or the list is reloaded.
                items(items = posts, key = { it.id }) { p ->
                    PostRow(
                        p,
                        onOpenUser = onOpenUser,
                        onOpenComments = { commentSheet = it },
                        onReportPost = { pid ->
                            scope.launch {
                                // Post reports use a fixed reason with no dialog, and a failure
                                // shows the error message.
                                runCatching { ForexRepository.reportPost(pid, "引流") }
                                    .onSuccess { Toast.makeText(ctx, "已举报", Toast.LENGTH_SHORT).show() }
                                    .onFailure { if (it is CancellationException) throw it; Toast.makeText(ctx, it.message ?: "举报失败", Toast.LENGTH_SHORT).show() }
                            }
                        },
                        onReportComment = { reportTarget = it },
                        posts = postsState,
                    )
                }
                // Extra item present only while a page is loading. It adds an index after the last
                // post, which reachedEnd also accepts.
                if (loadingMore) item {
                    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = FXColor.brand, modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    }
                }
                // Always the final item: bottom space above the navigation bar so the last card is
                // not flush with the screen edge.
                item { Spacer(Modifier.navigationBarsPadding().height(20.dp)) }
            }
        }

        // 右下 FAB:写汇评
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp)
                .size(52.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(FXColor.brand, FXColor.accent)))
                .clickable {
                    // The composer opens only while FXSession.userId is set.
                    if (FXSession.userId != null) showComposer = true
                    else Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show()
                },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Edit, "写汇评", tint = Color.White) }
    }

    // On success the sheet closes and page 1 is fetched again, so the new post shows up through a
    // full reload rather than a local insert.
    if (showComposer) {
        ForexTalkComposer(
            onDismiss = { showComposer = false },
            onPosted = {
                showComposer = false
                scope.launch { loadFirst() }
            },
        )
    }

    // onCountChanged patches only the matching post's comment count in the local list, with no
    // refetch.
    commentSheet?.let { pid ->
        ForexCommentSheet(
            postId = pid,
            onDismiss = { commentSheet = null },
            onOpenUser = onOpenUser,
            onCountChanged = { count ->
                posts = posts.map { p -> if (p.id == pid) p.copy(comments = count) else p }
            },
        )
    }
    // The dialog's chosen reason goes to the server as given. The dialog's own dismiss callback
    // clears reportTarget.
    reportTarget?.let { cid ->
        ReportReasonDialog("举报汇评", { reportTarget = null }) { reason ->
            scope.launch {
                // As with post reports, comment report failures show the error message.
                runCatching { ForexRepository.reportComment(cid, reason) }
                    .onSuccess { Toast.makeText(ctx, "已举报", Toast.LENGTH_SHORT).show() }
                    .onFailure { Toast.makeText(ctx, it.message ?: "举报失败", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}

/** 一条汇评：点赞、删除、屏蔽在卡片内完成，写回 [posts]。 */
@Composable
private fun PostRow(
    post: FXPost,
    onOpenUser: (Int) -> Unit,
    onOpenComments: (Int) -> Unit,
    onReportPost: (Int) -> Unit,
    onReportComment: (Int) -> Unit,
    posts: MutableState<List<FXPost>>,
) {
    // Jobs launched for this row's actions belong to the row's composition and are cancelled when
    // the row leaves it.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Arguments are positional and must match PostCard's order: open user, open comments, like,
    // delete, report, block.
    PostCard(
        post, ForexOpenUserClick(onOpenUser, post), { onOpenComments(post.id) },
        ForexTalkLikeAction(scope, ctx, post, posts), ForexDeleteAction(scope, post, posts),
        { onReportPost(post.id) },
        {
            // Block action. The server call goes through ugcToggleBlock, and nothing is shown on
            // failure.
            scope.launch {
                runCatching { ugcToggleBlock(post.user.id) }.onSuccess {
                    // Removes every post by the blocked author from the shared list, not just this
                    // one. For example, three posts by user 8 all disappear.
                    posts.value = posts.value.filter { it.user.id != post.user.id }
                }
            }
        },
    )
    Spacer(Modifier.height(10.dp))
}

// Draws one forex post: the author header with its menu, the text, the image grid,
// the rate tag and the action row.
@Composable
private fun PostCard(
    post: FXPost,
    onOpenUser: () -> Unit,
    onOpenComments: () -> Unit,
    onLike: () -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
    onBlock: () -> Unit,
) {
    // Remembered per row, so each card has its own menu open state.
    val menuExpanded = remember { mutableStateOf(false) }
    // Read during composition. With no signed-in user, isOwn is false and the menu offers report
    // and block.
    val authUser = Graph.auth.user.value
    val isOwn = authUser != null && post.user.id == authUser.id
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .padding(14.dp),
    ) {
        // 作者
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(38.dp).clip(CircleShape)
                    .background(Color(0xFFE8E8E8)).clickable(onClick = onOpenUser)
            ) {
                // Avatar image only for a non-null, non-empty URL. Otherwise the grey circle stays
                // as a placeholder but is still clickable.
                if (!post.user.avatarUrl.isNullOrEmpty()) {
                    AsyncImage(
                        model = post.user.avatarUrl, contentDescription = null,
                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(post.user.nickname, color = Color(0xFF1A1A1A),
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Row {
                    // The ip text and its separator both depend on ip being present, so without it
                    // only the time shows.
                    post.user.ip?.let { Text(it, color = Color(0xFFBBBBBB), fontSize = 11.sp) }
                    if (post.user.ip != null) Text(" · ", color = Color(0xFFBBBBBB), fontSize = 11.sp)
                    Text(post.time, color = Color(0xFFBBBBBB), fontSize = 11.sp)
                }
            }
            Box {
                IconButton(
                    onClick = { menuExpanded.value = !menuExpanded.value },
                    modifier = Modifier.size(28.dp),
                ) {
                    Icon(Icons.Filled.MoreHoriz, contentDescription = null,
                        tint = Color(0xFF9FA5A7))
                }
                DropdownMenu(
                    expanded = menuExpanded.value,
                    onDismissRequest = { menuExpanded.value = false },
                ) {
                    // Own posts can be deleted; others can be reported or their author blocked
                    if (isOwn) {
                        DropdownMenuItem(
                            text = { Text("删除") },
                            onClick = {
                                menuExpanded.value = false
                                onDelete()
                            },
                        )
                    } else {
                        DropdownMenuItem(
                            text = { Text("举报") },
                            onClick = {
                                menuExpanded.value = false
                                onReport()
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("屏蔽") },
                            onClick = {
                                menuExpanded.value = false
                                onBlock()
                            },
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))

        // 内容
        Text(post.content, color = Color(0xFF333333), fontSize = 14.sp,
            lineHeight = 20.sp)

        // 图片
        if (post.images.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            // Rounds up to whole rows of three. 4 images give (4 + 2) / 3 = 2 rows, and 3 images
            // give 5 / 3 = 1.
            val rows = (post.images.size + 2) / 3
            // A fixed height is needed because a vertically scrolling grid inside the LazyColumn
            // cannot be measured with unbounded height. Each row gets 90dp, so 2 rows make 180dp.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.height((rows * 90).dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                items(post.images) { url ->
                    AsyncImage(
                        model = url, contentDescription = null,
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }

        // 汇率标签
        post.rateTag?.let {
            Spacer(Modifier.height(8.dp))
            Text(
                text = it,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(FXColor.brandSoft)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = FXColor.brand,
                fontSize = 11.sp,
            )
        }

        // 操作
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                modifier = Modifier.clickable(onClick = onOpenComments),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.ModeComment, contentDescription = null,
                    modifier = Modifier.size(16.dp), tint = Color(0xFFAAAAAA))
                Spacer(Modifier.width(4.dp))
                // Shows the count carried on the post, which the comment sheet's onCountChanged
                // keeps current.
                Text("${post.comments}", color = Color(0xFF999999), fontSize = 12.sp)
            }
            Spacer(Modifier.width(20.dp))
            Row(
                modifier = Modifier.clickable(onClick = onLike),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon, its tint and the count colour all follow the liked flag that
                // ForexTalkLikeAction writes back from the server.
                Icon(
                    if (post.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = null, modifier = Modifier.size(16.dp),
                    tint = if (post.liked) FXColor.brand else Color(0xFFAAAAAA),
                )
                Spacer(Modifier.width(4.dp))
                Text("${post.likes}",
                    color = if (post.liked) FXColor.brand else Color(0xFF999999),
                    fontSize = 12.sp)
            }
        }
    }
}

// Bottom sheet for composing a forex talk post: loads the currency list once and
// refreshes the anchor rate whenever the base or quote currency changes.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ForexTalkComposer(onDismiss: () -> Unit, onPosted: () -> Unit) {
    // Skipping the partially expanded state makes the sheet open straight to full height, which
    // the fillMaxSize content below needs.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val contentState = remember { mutableStateOf("") }
    val selectedUrisState = remember { mutableStateOf<List<Uri>>(emptyList()) }
    var selectedUris by selectedUrisState
    var currencies by remember { mutableStateOf<List<FXCurrency>>(emptyList()) }
    val baseState = remember { mutableStateOf("USD") }
    val quoteState = remember { mutableStateOf("BRL") }
    val base by baseState
    val quote by quoteState
    val anchorRateState = remember { mutableStateOf<Double?>(null) }
    var anchorRate by anchorRateState
    val showSheet = remember { mutableStateOf(false) }
    // New picks are appended to the current list. distinct drops a Uri picked twice, and take(6)
    // keeps the earliest 6. For example, 4 selected plus 4 new gives at most 8 distinct, and the
    // first 6 are kept. A cancelled picker returns an empty list and changes nothing.
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(maxItems = 6)) { uris ->
        if (uris.isNotEmpty()) {
            selectedUris = (selectedUris + uris).distinct().take(6)
        }
    }

    // Runs once per sheet opening. A failure is ignored and currencies stays empty.
    LaunchedEffect(Unit) {
        runCatching { ForexService.currencies() }
            .onSuccess { currencies = it }
    }
    // Restarts whenever either chip changes, cancelling a quote still in flight. On failure
    // anchorRate keeps its previous value.
    LaunchedEffect(base, quote) {
        runCatching { ForexService.quote(base, quote) }
            .onSuccess { anchorRate = it.rate }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // Hands over the state holders themselves, so edits in the sheet content write into state
        // owned here. showSheet is passed in as the publishing flag.
        ForexTalkSheetContent(photoLauncher, scope, context, onPosted, onDismiss, contentState, baseState, quoteState, anchorRateState, selectedUrisState, showSheet)
    }
}

/**
 * Callable object used as PostCard's onLike. It captures the post as it was when the row composed,
 * but writes through the shared list state by id.
 */
private class ForexTalkLikeAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val post: FXPost,
    private val posts: MutableState<List<FXPost>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A null token means no usable session. The like is not sent, and a sign-in toast is
            // shown.
            val token = Graph.auth.validAccessToken()
            if (token == null) {
                Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The server's liked flag and count replace the local values rather than toggling
            // them, so the card matches the server after each tap. Failures are ignored.
            runCatching { ForexService.talkLike(token, post.id) }.onSuccess { (liked, likeCount) ->
                posts.value =
                    posts.value.map { if (it.id == post.id) it.copy(liked = liked, likes = likeCount) else it }
            }
        }
    }
}

/**
 * Used as PostCard's onDelete. Without a token it returns without any message.
 */
private class ForexDeleteAction(
    private val scope: CoroutineScope,
    private val post: FXPost,
    private val posts: MutableState<List<FXPost>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val token = Graph.auth.validAccessToken() ?: return@launch
            runCatching { ForexService.talkDelete(token, post.id) }.onSuccess {
                // Removes the post by id only after the server call succeeds. A failed delete
                // leaves the list unchanged.
                posts.value = posts.value.filterNot { it.id == post.id }
            }
        }
    }
}

/**
 * Binds the author id of this post to the screen's onOpenUser, for the avatar click.
 */
private class ForexOpenUserClick(
    private val onOpenUser: (Int) -> Unit,
    private val post: FXPost
) : () -> Unit {
    override fun invoke() {
        onOpenUser(post.user.id)
    }
}

/** 锚定汇率可选的币种。 */
private object Currency {
    /**
     * Options for both chips. The composer's default pair, USD and BRL, is among them.
     */
    val supported = listOf("USD", "BRL", "CNY", "EUR", "JPY", "HKD")
}

/** 币种选择 chip，点击弹出下拉菜单 */
@Composable
private fun CurrencyChip(currency: String, onChange: (String) -> Unit) {
    // Local to each chip, so the base and quote chips open their menus independently.
    var expanded by remember { mutableStateOf(false) }
    Box {
        Text(
            currency,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(FXColor.brandSoft)
                .clickable { expanded = true }
                .padding(horizontal = 10.dp, vertical = 5.dp),
            color = FXColor.brand,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // onChange runs before the menu closes. In the composer it writes the anchor state,
            // which restarts the quote effect.
            Currency.supported.forEach { c ->
                DropdownMenuItem(
                    text = { Text(c) },
                    onClick = { onChange(c); expanded = false },
                )
            }
        }
    }
}

/**
 * Stateless over its inputs: every value it edits lives in a MutableState passed in by
 * ForexTalkComposer, so edits outlive recompositions of this function.
 */
@Composable
private fun ForexTalkSheetContent(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, *>,
    scope: CoroutineScope,
    context: Context,
    onPublished: () -> Unit,
    onClose: () -> Unit,
    contentState: MutableState<String>,
    anchorBaseState: MutableState<String>,
    anchorQuoteState: MutableState<String>,
    rateState: MutableState<Double?>,
    attachmentsState: MutableState<List<Uri>>,
    publishingState: MutableState<Boolean>,
) {
    // Assigning to these delegates writes into the holders owned by ForexTalkComposer.
    var content by contentState
    var anchorBase by anchorBaseState
    var anchorQuote by anchorQuoteState
    val rate by rateState
    var attachments by attachmentsState
    var isPublishing by publishingState

    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp)
            .imePadding(),
    ) {
        // 标题栏
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "写汇评",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, null) }
        }

        Spacer(Modifier.height(8.dp))

        // Content text
        OutlinedTextField(
            value = content, onValueChange = { content = it },
            placeholder = { Text("写下你的汇评…") },
            modifier = Modifier.fillMaxWidth().height(120.dp),
        )

        Spacer(Modifier.height(10.dp))

        // Optional: anchor rate
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "锚定汇率:",
                color = Color(0xFF999999),
                fontSize = 12.sp,
            )
            Spacer(Modifier.width(6.dp))
            // Anchor pair selector
            CurrencyChip(anchorBase, onChange = { c -> anchorBase = c })
            Spacer(Modifier.width(4.dp))
            androidx.compose.material3.Text(
                "/",
                fontSize = 12.sp,
                color = Color(0xFF999999),
            )
            Spacer(Modifier.width(4.dp))
            CurrencyChip(anchorQuote, onChange = { c -> anchorQuote = c })
            // The hint appears only after a quote has loaded. It pairs the current chip values
            // with the last rate received.
            rate?.let { r ->
                Spacer(Modifier.width(8.dp))
                val hint = "1${anchorBase} = ${FXFormat.rate(r)} ${anchorQuote}"
                Text(
                    hint,
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(FXColor.brandSoft).padding(horizontal = 8.dp, vertical = 3.dp),
                    color = FXColor.brand, fontSize = 11.sp,
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // 附图：已选图片 + 添加按钮
        androidx.compose.foundation.lazy.grid.LazyVerticalGrid(
            columns = androidx.compose.foundation.lazy.grid.GridCells.Fixed(4),
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Tapping a thumbnail removes that Uri. Because the list is kept distinct, this
            // removes the whole entry.
            items(attachments) { uri ->
                Box(
                    Modifier
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(FXColor.brandSoft)
                        .clickable { attachments = attachments - uri },
                    contentAlignment = Alignment.Center,
                ) {
                    // A fixed glyph stands in for each picked image, so the picture itself is not
                    // drawn here.
                    Text("🖼", fontSize = 24.sp)
                }
            }
            item {
                Box(
                    Modifier
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(FXColor.brandSoft)
                        .clickable { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("+", fontSize = 24.sp, color = FXColor.brand)
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // Publish button
        val canPublish = content.trim().isNotEmpty() && !isPublishing
        Box(
            Modifier
                .fillMaxWidth().height(46.dp)
                .clip(RoundedCornerShape(23.dp))
                .background(if (canPublish) FXColor.brand else Color(0xFFCCCCCC))
                .clickable(enabled = canPublish) {
                    // Set before launching, so the button turns grey and reads 发布中… at once.
                    isPublishing = true
                    // Only content and attachments are cleared. The anchor pair and rate stay for
                    // the next post, and onPublished runs last, after the reset. postForexTalk
                    // uploads the images, posts, and clears isPublishing on success and failure.
                    scope.launch {
                        // Gets the same state holders the sheet edits, so it reads the current
                        // text, images and pair when it runs.
                        postForexTalk(context, publishingState, attachmentsState, contentState, anchorBaseState, anchorQuoteState) {
                            Toast.makeText(context, "已发布 ✦", Toast.LENGTH_SHORT).show()
                            content = ""
                            attachments = emptyList()
                            onPublished()
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (isPublishing) "发布中…" else "发布",
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }

        Spacer(Modifier.height(20.dp))
    }
}

/** Shared composable lambdas of ForexTalkScreen.kt. */
internal object ForexTalkScreenSingletons {

	/**
	 * Item content: a 10dp vertical spacer for a lazy list.
	 */
	internal val `lambda$1780479018`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(10.dp))
	}

	/**
	 * Menu item label text for delete.
	 */
	internal val `lambda$_1110288436`: @Composable () -> Unit = {
		Text(
			text = "删除"
		)
	}

	internal val `lambda$130661091`: @Composable () -> Unit = {
		Text(
			text = "举报"
		)
	}

	/**
	 * Close icon with a content description, for an icon button.
	 */
	internal val `lambda$_2061792717`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.Close,
			contentDescription = "关闭"
		)
	}

	internal val `lambda$1709785168`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.MoreVert,
			contentDescription = null,
			tint = Color(4291611852)
		)
	}

	/**
	 * Placeholder text for a text field.
	 */
	internal val `lambda$1078125340`: @Composable () -> Unit = {
		Text(
			text = "分享你的汇率观点…"
		)
	}

	/**
	 * Small 12dp white close icon with a description, sized for an overlay on a thumbnail.
	 */
	internal val `lambda$1142465649`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.Close,
			contentDescription = "移除",
			modifier = Modifier.size(12.dp),
			tint = Color.White
		)
	}

	internal val `lambda$_1157737908`: @Composable () -> Unit = {
		Text(
			text = "拉黑"
		)
	}

	/**
	 * Lazy list item with a centred 20dp progress indicator and 14dp vertical padding.
	 */
	internal val `lambda$1976598789`: @Composable LazyItemScope.() -> Unit = {
		Box(
			modifier = Modifier
				.fillMaxWidth()
				.padding(vertical = 14.dp),
			contentAlignment = Alignment.Center
		) {
			CircularProgressIndicator(
				modifier = Modifier.size(20.dp),
				color = FXColor.brand
			)
		}
	}

	/**
	 * Item content: an 80dp spacer for the end of a lazy list.
	 */
	internal val `lambda$447925473`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(80.dp))
	}
}
