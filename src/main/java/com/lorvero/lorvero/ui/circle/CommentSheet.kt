/*
 * Shows a moment's comments in a bottom sheet, lets the user post a comment or a reply, and lets
 * them report other people's comments. CommentSheet keeps its state in remembered holders: the
 * loaded list, the input text, the reply target, a sending flag and the comment id waiting to be
 * reported. reload() fetches the list and builds entries through parseComment, which also reads
 * each entry's "replies" array. reload() runs when momentId changes and again after each
 * successful post. CommentRow draws one entry: a tap picks it as the reply target and a long press
 * starts a report.
 */
package com.lorvero.lorvero.ui.circle

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
import com.lorvero.lorvero.ui.common.CompactInputField
import com.lorvero.lorvero.ui.common.ReportReasonDialog
import com.lorvero.lorvero.ui.theme.LorveroRed
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** 评论底部抽屉：列表 + 发布/回复。 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun CommentSheet(
    momentId: Int,
    onDismiss: () -> Unit,
    onNeedLogin: () -> Unit,
    onPosted: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // null means the list has not been loaded yet and shows the spinner, which keeps "loading"
    // apart from an empty list returned by the server.
    val comments = remember { mutableStateOf<List<CommentItem>?>(null) }
    val input = remember { mutableStateOf("") }
    // The comment being answered: its id is sent as reply_to, and it is cleared by the close icon
    // or after a successful post.
    val replyTo = remember { mutableStateOf<CommentItem?>(null) }
    // Set before the post coroutine starts and reset on every path out of it, so a second tap
    // during a request is ignored.
    val sending = remember { mutableStateOf(false) }
    // 待举报的评论 id；非空时弹出举报原因对话框
    val reportCommentId = remember { mutableStateOf<Int?>(null) }
    // 自己的评论不提供举报
    val currentUserId = Graph.auth.user.value?.id
    // Any failure, whether network or malformed JSON, is caught by runCatching and ends as an
    // empty list, so the sheet shows the empty-state text rather than an error.
    suspend fun reload() {
        val r = runCatching {
            val resp = Graph.api.get("/api/v1/app-moment-comments.php?moment_id=$momentId")
            val json = JSONObject(resp)
            // A response without a "comments" array is treated as zero comments, and array
            // elements that are not objects are dropped by mapNotNull.
            val arr = json.optJSONArray("comments") ?: JSONArray()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseComment) }
        }
        comments.value = r.getOrElse { emptyList() }
    }

    // Keyed on momentId, so a different id restarts the load; comments is not reset to null, so
    // the previous list stays visible until the new one arrives.
    LaunchedEffect(momentId) { reload() }

    // skipPartiallyExpanded opens the sheet straight to full height instead of stopping at a
    // half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White
    ) {
        // The sheet is capped at 72% of the available height, and imePadding keeps the input row
        // above the keyboard.
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.72f).imePadding()) {
            Text(
                "评论",
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 8.dp)
            )
            // 列表（占满剩余）
            Box(modifier = Modifier.weight(1f)) {
                // Three states: null shows a spinner, empty shows a prompt to comment first, and
                // anything else shows the list.
                val list = comments.value
                if (list == null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = LorveroRed)
                    }
                } else if (list.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("还没有评论，来抢沙发", fontSize = 13.sp, color = Color.Gray)
                    }
                } else {
                    LazyColumn {
                        // Each top-level comment and its replies form one lazy item; only the
                        // first level of replies is drawn, so replies nested deeper by
                        // parseComment do not appear here.
                        items(list.size) { i ->
                            val c = list[i]
                            // onReport is null only when the comment's userId matches the
                            // signed-in user; when nobody is signed in, currentUserId is null and
                            // every comment can be reported.
                            CommentRow(
                                c,
                                indent = false,
                                onReply = { replyTo.value = c },
                                onReport = if (currentUserId == null || c.userId != currentUserId) {
                                    { reportCommentId.value = c.id }
                                } else null
                            )
                            c.replies.forEach { r ->
                                CommentRow(
                                    r,
                                    indent = true,
                                    onReply = { replyTo.value = r },
                                    onReport = if (currentUserId == null || r.userId != currentUserId) {
                                        { reportCommentId.value = r.id }
                                    } else null
                                )
                            }
                        }
                        // Trailing gap so the last row does not sit flush against the reply hint
                        // or input row.
                        item { Spacer(Modifier.height(8.dp)) }
                    }
                }
            }
            // 回复目标提示
            replyTo.value?.let { target ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF7F7F7))
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shown only while a reply target is set, and it names who will receive the
                    // reply.
                    Text("回复 ${target.nickname}", fontSize = 12.sp, color = Color.Gray)
                    Spacer(Modifier.weight(1f))
                    Icon(
                        Icons.Filled.Close, "取消回复",
                        modifier = Modifier.size(16.dp).clickable { replyTo.value = null },
                        tint = Color.Gray
                    )
                }
            }
            // 输入行（吸底）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .navigationBarsPadding(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Input is truncated to 500 characters on every change, so pasted longer text is
                // cut rather than rejected.
                CompactInputField(
                    value = input.value,
                    onValueChange = { input.value = it.take(500) },
                    placeholder = "说点什么…",
                    modifier = Modifier.weight(1f),
                    maxLines = 3,
                    background = Color(0xFFF2F3F5)
                )
                // Send checks login first, then trims the text and blocks empty text or a send
                // already in flight, and only then launches the network call.
                TextButton(
                    onClick = {
                        if (!Graph.auth.isLoggedIn) {
                            // Not being logged in only triggers onNeedLogin; the typed text is
                            // kept.
                            onNeedLogin(); return@TextButton
                        }
                        val text = input.value.trim()
                        if (text.isEmpty() || sending.value) return@TextButton
                        sending.value = true
                        scope.launch {
                            // The token can still be null after isLoggedIn passed, so sending is
                            // released before asking the user to log in again.
                            val token = Graph.auth.validAccessToken()
                            if (token == null) {
                                sending.value = false; onNeedLogin(); return@launch
                            }
                            val r = runCatching {
                                val params = mutableMapOf(
                                    "moment_id" to momentId.toString(),
                                    "content" to text
                                )
                                // reply_to is added only when a target is chosen; replying to
                                // comment 42 sends moment_id, content and reply_to=42.
                                replyTo.value?.let { params["reply_to"] = it.id.toString() }
                                val resp = Graph.api.postForm(
                                    "/api/v1/moment-comment.php", params, token)
                                val obj = JSONObject(resp)
                                // A reply with success false becomes an ApiMessage so the server's
                                // message, or "发表失败" by default, reaches the toast; every other
                                // exception shows the generic network text.
                                if (!obj.optBoolean("success")) {
                                    throw ApiMessage(obj.optString("message", "发表失败"))
                                }
                            }
                            // On success the input and reply target are cleared, then the list is
                            // reloaded before onPosted tells the caller.
                            if (r.isSuccess) {
                                input.value = ""
                                replyTo.value = null
                                reload()
                                onPosted()
                            } else {
                                Toast.makeText(
                                    context, (r.exceptionOrNull() as? ApiMessage)?.msg ?: "网络异常，请重试",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            // Runs after both branches, so the button becomes usable again whether
                            // the post succeeded or failed.
                            sending.value = false
                        }
                    },
                    enabled = !sending.value && input.value.isNotBlank()
                ) {
                    Text(
                        "发送",
                        color = if (input.value.isNotBlank()) LorveroRed else Color.Gray,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }

    // The dialog stays while reportCommentId is set; picking a reason launches reportComment in
    // the sheet's scope with the captured comment id.
    reportCommentId.value?.let { cid ->
        ReportReasonDialog(
            title = "举报该评论",
            onDismiss = { reportCommentId.value = null },
            onPick = { reason -> scope.launch { reportComment(cid, reason, context) } }
        )
    }
}

/**
 * Draws one comment row; replies get a 52dp left inset and a 26dp avatar, while top-level comments
 * get 14dp and 34dp.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CommentRow(item: CommentItem, indent: Boolean, onReply: () -> Unit, onReport: (() -> Unit)? = null) {
    // 点击回复，长按整行举报
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onReply, onLongClick = { onReport?.invoke() })
            .padding(start = if (indent) 52.dp else 14.dp, top = 6.dp, end = 14.dp, bottom = 6.dp),
        verticalAlignment = Alignment.Top
    ) {
        val avatarSize = if (indent) 26.dp else 34.dp
        // Without an avatar URL, a grey circle of the same size keeps the text aligned with the
        // rows that have pictures.
        if (item.avatarUrl != null) {
            AsyncImage(
                model = item.avatarUrl,
                contentDescription = null,
                modifier = Modifier.size(avatarSize).clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                Modifier
                    .size(avatarSize)
                    .background(Color(0xFFEEEEEE), CircleShape)
            )
        }
        Spacer(Modifier.width(8.dp))
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    item.nickname,
                    color = Color(0xFF3B5379),
                    fontSize = 12.sp, fontWeight = FontWeight.Medium
                )
                // The "回复 name" label appears only when the entry carries reply_nickname, which
                // marks a reply to a particular person.
                if (item.replyNickname != null) {
                    Text(" 回复 ", fontSize = 12.sp, color = Color.Gray)
                    Text(item.replyNickname, color = Color(0xFF3B5379), fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(2.dp))
            Text(item.content, fontSize = 14.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(2.dp))
            // createdAt is passed to momentTimeAgo exactly as the server sent it.
            Text(momentTimeAgo(item.createdAt), fontSize = 11.sp, color = Color.Gray)
        }
    }
}

/** 解析一条评论及其嵌套回复。 */
private fun parseComment(o: JSONObject): CommentItem {
    // Missing fields fall back to org.json defaults: optInt gives 0 and optString gives "", while
    // avatarUrl and replyNickname go through str and can be null. Replies are parsed by the same
    // function recursively, and elements that are not objects are skipped.
    val replies = o.optJSONArray("replies")
    return CommentItem(
        id = o.optInt("id"),
        userId = o.optInt("user_id"),
        nickname = o.optString("nickname"),
        avatarUrl = o.str("avatar_url"),
        content = o.optString("content"),
        createdAt = o.optString("created_at"),
        replyNickname = o.str("reply_nickname"),
        replies = if (replies != null) (0 until replies.length()).mapNotNull { replies.optJSONObject(it)?.let(::parseComment) } else emptyList()
    )
}
