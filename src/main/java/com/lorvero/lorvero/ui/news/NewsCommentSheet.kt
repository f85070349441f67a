/*
 * Shows a bottom sheet listing an article's comments with their nested replies, and lets the user
 * like items and post comments or replies. Five remembered states (comments, loaded flag, input
 * text, reply target, sending flag) are owned by NewsCommentSheet and passed into the top-level
 * suspend helpers, which write to them. Every mutation (post, like on a comment or a reply) ends
 * by calling load, so the list always reflects the server rather than local edits. Any action that
 * needs a token calls onNeedLogin and stops when no valid access token is available.
 */
package com.lorvero.lorvero.ui.news

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.common.CompactInputField
import com.lorvero.lorvero.ui.theme.lorveroRed
import kotlinx.coroutines.launch

// 新闻评论面板

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewsCommentSheet(
    article: NewsArticle,
    model: NewsViewModel,
    onNeedLogin: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states persist across recompositions of the sheet but are created fresh each time the
    // sheet enters composition, so comments are refetched every time it is opened.
    val comments = remember { mutableStateOf<List<NewsComment>>(emptyList()) }
    // Stays false until the first load finishes, so the empty placeholder is not shown while that
    // request is still pending.
    val loaded = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf("") }
    // Null means a new top-level comment. Otherwise it holds the comment or reply being answered,
    // and its id and userId go into the post request.
    val replyTo = remember { mutableStateOf<NewsComment?>(null) }
    val sending = remember { mutableStateOf(false) }
    // 固定高度（72%屏高），之后输入不再改变面板内容区的高度。
    val sheetHeight = (LocalConfiguration.current.screenHeightDp * 0.72f).dp

    // Keyed on article.id, so the fetch runs once per article and is not repeated when the sheet
    // only recomposes.
    LaunchedEffect(article.id) { load(article, comments, loaded) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White,
    ) {
        // 固定高度 + imePadding：评论列表高度固定，只有条目多时内部滚动；
        // 底部输入区（navigationBarsPadding + imePadding）贴在键盘之上。
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(sheetHeight)
                .imePadding(),
        ) {
            // The count comes from the article passed in, not from the loaded list. With zero,
            // only the bare title is shown and the count suffix is left off.
            Text(
                "评论" + (if (article.commentCount > 0) "（${article.commentCount}）" else ""),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(vertical = 10.dp),
            )
            HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEDEDED))
            // weight(1f) gives the list all height left over from the fixed sheetHeight, so the
            // input area stays pinned at the bottom.
            Box(modifier = Modifier.weight(1f)) {
                // The placeholder needs both a finished load and an empty list. A failed load also
                // ends with loaded true and an empty list, so failures show the same placeholder.
                if (loaded.value && comments.value.isEmpty()) {
                    Text("还没有评论，来抢沙发", fontSize = 14.sp, color = Color.LightGray,
                        modifier = Modifier.align(Alignment.Center))
                } else {
                    LazyColumn(modifier = Modifier.padding(horizontal = 14.dp)) {
                        // There is one lazy item per top-level comment, and its replies are drawn
                        // inside that item, so a comment and all its replies are laid out and
                        // scrolled as one unit.
                        items(comments.value.size) { i ->
                            val c = comments.value[i]
                            // Tapping the row sets the reply target, and the trailing lambda is
                            // the like action. Each like runs in the sheet's coroutine scope, so
                            // it is cancelled if the sheet leaves composition.
                            CommentRow(c, indent = false, onReply = { replyTo.value = c }) {
                                scope.launch { toggleCommentLike(onNeedLogin, c, article, comments, loaded) }
                            }
                            c.replies.forEach { r ->
                                CommentRow(r, indent = true, onReply = { replyTo.value = r }) {
                                    scope.launch { toggleReplyLike(onNeedLogin, r, article, comments, loaded) }
                                }
                            }
                        }
                    }
                }
            }
            HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEDEDED))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                // This banner appears only while a reply target is set. Tapping the close icon
                // clears the target, so the next send posts a top-level comment.
                replyTo.value?.let { r ->
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text("回复 ${r.nickname}", fontSize = 12.sp, color = Color.Gray)
                        Spacer(Modifier.width(4.dp))
                        Icon(Icons.Filled.Close, contentDescription = "取消回复", tint = Color.Gray,
                            modifier = Modifier.size(14.dp).clickable { replyTo.value = null })
                    }
                    Spacer(Modifier.height(4.dp))
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    CompactInputField(text.value, { text.value = it }, "说点什么…", Modifier.weight(1f), maxLines = 3, background = Color(0xFFF2F3F5))
                    // The button is disabled while a post is in flight, which stops a second tap
                    // from sending the same text twice. The label colour below depends only on
                    // whether the text is blank.
                    val send = text.value.isNotBlank() && !sending.value
                    TextButton(
                        enabled = send,
                        onClick = { scope.launch { sendComment(onNeedLogin, sending, article, text, replyTo, model, comments, loaded, context) } },
                    ) {
                        Text("发送", fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            color = if (text.value.isNotBlank()) lorveroRed else Color.LightGray)
                    }
                }
            }
        }
    }
}

@Composable
private fun CommentRow(c: NewsComment, indent: Boolean, onReply: () -> Unit, onLike: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = if (indent) 42.dp else 0.dp, top = 10.dp, bottom = 4.dp)
            .clickable(onClick = onReply),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The avatar is smaller for indented replies (26dp) than for top-level comments (34dp).
        // The grey background fills the area while the image is loading or missing.
        AsyncImage(
            model = c.avatarUrl, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.size(if (indent) 26.dp else 34.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFFDDDDDD)),
        )
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(c.nickname, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF576B95))
                // The "reply to" label and the second nickname are shown only when replyNickname
                // is non-null.
                c.replyNickname?.let {
                    Text(" 回复 ", fontSize = 12.sp, color = Color.Gray)
                    Text(it, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF576B95))
                }
            }
            Text(c.content, fontSize = 14.5.sp, lineHeight = 21.sp)
            // take(16) keeps at most the first 16 characters of createdAt. A shorter string is
            // shown whole.
            Text(c.createdAt.take(16), fontSize = 11.sp, color = Color.LightGray)
        }
        Column(modifier = Modifier.clickable(onClick = onLike), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                if (c.isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, contentDescription = "赞", tint = if (c.isLiked) lorveroRed else Color(0xFFBBBBBB),
                modifier = Modifier.size(15.dp),
            )
            // The count is hidden at zero, so only the heart icon appears.
            if (c.likeCount > 0) Text("${c.likeCount}", fontSize = 10.sp, color = Color.LightGray)
        }
    }
}

/**
 * A null token is passed on as is, so comments can still be fetched without a login. Any exception
 * becomes an empty list, and loaded is set to true in both cases.
 */
private suspend fun load(article: NewsArticle, comments: MutableState<List<NewsComment>>, loaded: MutableState<Boolean>) {
    comments.value = runCatching { NewsService.comments(article.id, Graph.auth.validAccessToken()) }.getOrDefault(emptyList())
    loaded.value = true
}

/** 发表评论/回复 —— 成功后 commentCount +1, 并重新拉取评论. */
suspend fun sendComment(
    onNeedLogin: () -> Unit,
    sending: MutableState<Boolean>,
    article: NewsArticle,
    input: MutableState<String>,
    replyTo: MutableState<NewsComment?>,
    model: NewsViewModel,
    comments: MutableState<List<NewsComment>>,
    loaded: MutableState<Boolean>,
    context: Context
) {
    // When no token is available, the login callback runs and the function returns before sending
    // is set, so the button stays enabled.
    val token = Graph.auth.validAccessToken() ?: run { onNeedLogin(); return }
    sending.value = true
    // 失败不抛出, 交给下方 Toast 提示.
    val result = runCatching {
        // The text is trimmed before posting. When replyTo is null, both reply fields are sent as
        // null.
        NewsService.postComment(
            token, article.id, input.value.trim(),
            replyTo.value?.id, replyTo.value?.userId
        )
    }
    if (result.isSuccess) {
        // The article's count is raised by one locally, not read back from the server. For
        // example, 5 becomes 6 in the view model.
        model.updateArticle(article.copy(commentCount = article.commentCount + 1))
        input.value = ""
        replyTo.value = null
        // Input and reply target are cleared before the reload, so the input box empties as soon
        // as the post succeeds, without waiting for the fresh list.
        load(article, comments, loaded)
    }
    result.exceptionOrNull()?.let {
        // Shown only on failure, using the exception message or a fixed fallback text when the
        // message is null. On failure, input and reply target are kept so the user can retry.
        Toast.makeText(context, it.message ?: "发送失败", Toast.LENGTH_SHORT).show()
    }
    // This is reached on both success and failure, because runCatching absorbs the post's
    // exception.
    sending.value = false
}

/** 点赞 —— 提交后重新拉取评论以刷新点赞数与状态. */
suspend fun toggleCommentLike(
    onNeedLogin: () -> Unit,
    comment: NewsComment,
    article: NewsArticle,
    comments: MutableState<List<NewsComment>>,
    loaded: MutableState<Boolean>
) {
    val token = Graph.auth.validAccessToken() ?: run { onNeedLogin(); return }
    // Any result or exception from the like call is discarded, and the list is reloaded either
    // way, so the heart and count show whatever the server returns.
    runCatching { NewsService.toggleCommentLike(token, comment.id) }
    load(article, comments, loaded)
}

/** 点赞回复 —— 提交后重新拉取评论. */
suspend fun toggleReplyLike(
    onNeedLogin: () -> Unit,
    comment: NewsComment,
    article: NewsArticle,
    comments: MutableState<List<NewsComment>>,
    loaded: MutableState<Boolean>
) {
    val token = Graph.auth.validAccessToken() ?: run { onNeedLogin(); return }
    // Calls the same service method as toggleCommentLike, passing the reply's id, then reloads the
    // whole list.
    runCatching { NewsService.toggleCommentLike(token, comment.id) }
    load(article, comments, loaded)
}
