/*
 * Shows a bottom sheet where users discuss one learning item. They can read its comments and post
 * by text or by held-down voice recording. LearnCommentSheet creates the shared state holders: the
 * nullable comment list, the reply target, the sending flag and the error line. It passes the
 * holders themselves, not their values, into VoiceRecordGesture and sendAudio, so the voice path
 * updates the same UI as the text path. Every successful post, like or delete ends by calling
 * loadLearnComments, which replaces the list only when the fetch succeeds.
 */
package com.lorvero.lorvero.ui.learn

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.common.CompactInputField
import com.lorvero.lorvero.ui.common.ReportReasonDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 精学点评抽屉:文字 / 语音双模式发表、一层回复、点赞、举报、删除自己的点评。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LearnCommentSheet(
    itemId: Int,
    onDismiss: () -> Unit,
    onNeedLogin: () -> Unit,
) {
    // The context is needed both by the recorder and by the voice gesture handler.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val authUser by Graph.auth.user.collectAsState()
    // Null means no list has arrived yet and shows the "…" placeholder, while an empty list shows
    // the no-comments text. A failed fetch never writes here, so the value stays null if the first
    // load fails.
    val comments = remember { mutableStateOf<List<LearnComment>?>(null) }
    // When this is set, its id is sent as the parent id of the next text or audio post. It is
    // cleared after a successful post or by the close icon in the reply banner.
    val replyTo = remember { mutableStateOf<LearnComment?>(null) }
    val voiceMode = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf("") }
    // This is an in-flight guard shared by text and audio posting. Each path sets it to true
    // before the request and back to false on both success and failure.
    val sending = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    // This holds the id of the comment being reported, and a non-null value opens
    // ReportReasonDialog below.
    val reportTarget = remember { mutableStateOf<Int?>(null) }
    // Only one id is tracked, so at most one row shows the pause icon and the wider waveform at a
    // time.
    val playingId = remember { mutableStateOf<Int?>(null) }

    // 录音器 + 播放器,sheet 关闭时释放。
    val player = remember { LearnPlayer() }
    val recorder = remember { LearnCommentRecorder(context) }
    // Keying on Unit registers the effect once, so the release runs only when the sheet leaves
    // composition and not on each recomposition.
    DisposableEffect(Unit) {
        onDispose {
            recorder.cancel()
            player.stop()
        }
    }
    // 录音中上滑进入"取消"态——松手丢弃不发。
    val recordCancel = remember { mutableStateOf(false) }
    // The launcher is handed to the voice gesture, and the result callback here does nothing with
    // the answer.
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // This is a local shorthand that always reloads this item's comments into this sheet's list
    // state.
    suspend fun load() = loadLearnComments(itemId, comments)

    // The body is trimmed before sending, so "  hi " is posted as "hi", and input that is only
    // whitespace is dropped without a request.
    fun sendText() {
        val body = text.value.trim()
        // Checking sending here as well as in canSend stops a second tap from posting twice while
        // the first request is still running.
        if (body.isEmpty() || sending.value) return
        sending.value = true
        scope.launch {
            val result = runCatching {
                // A missing token is thrown as an exception, so it ends in onFailure and its
                // message appears in the error line.
                val token = Graph.auth.validAccessToken() ?: throw Exception("请先登录")
                // The reply target is read at send time; a null value makes the post a top-level
                // comment.
                LearnService.itemCommentPost(itemId, body, replyTo.value?.id, token)
            }
            // On success the input and reply target are cleared. If the server reports status
            // "pending", its message (or a default notice) stays visible; otherwise any old error
            // is removed.
            result.onSuccess { posted ->
                sending.value = false
                text.value = ""
                replyTo.value = null
                errorText.value =
                    if (posted.status == "pending") posted.message ?: "已提交,审核通过后大家就能看到" else null
                // The reload comes last, so the new comment appears only after the server accepted
                // it, and a pending one may not appear at all.
                load()
            }.onFailure { e ->
                sending.value = false
                // On failure the typed text is kept so the user can retry without retyping.
                errorText.value = e.message ?: "发表失败"
            }
        }
    }

    fun toggleLike(c: LearnComment) {
        // A logged-out tap only asks for login and leaves the heart unchanged.
        if (authUser == null) { onNeedLogin(); return }
        val was = c.isLiked
        // This flip is optimistic and happens before the request, so the heart changes at once for
        // the user.
        c.isLiked = !was
        scope.launch {
            val result = runCatching {
                val token = Graph.auth.validAccessToken() ?: throw Exception("未登录")
                LearnService.itemCommentLike(c.id, token)
            }
            // This restores the value captured before the flip rather than toggling again, so a
            // later tap can't be undone by this rollback. On success the list is reloaded, since the
            // flag is not snapshot state and the count comes from the server.
            if (result.isFailure) c.isLiked = was else load()
        }
    }

    // Keyed on itemId, this reruns when the sheet is shown for another item. The error is set only
    // when the list is still null afterwards, meaning no load has ever succeeded.
    LaunchedEffect(itemId) {
        load()
        if (comments.value == null) errorText.value = "加载失败"
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
    ) {
        // The height is bounded between 400dp and 640dp. The list takes the weighted space so the
        // error line, reply banner and input row stay pinned at the bottom.
        Column(Modifier.fillMaxWidth().heightIn(min = 400.dp, max = 640.dp)) {
            Text(
                "讨论",
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 10.dp),
            )
            LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                // The list state is read once per composition and picks one of three views:
                // loading, empty or rows.
                val list = comments.value
                when {
                    list == null -> item {
                        Text(
                            "…",
                            color = Color(0xFF999999),
                            fontSize = 13.sp,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        )
                    }
                    list.isEmpty() -> item {
                        Text(
                            "暂无点评",
                            color = Color(0xFF999999),
                            fontSize = 13.sp,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        )
                    }
                    else -> items(list) { c ->
                        CommentRow(
                            comment = c,
                            indent = if (c.parentId != null) 1 else 0,
                            isMine = authUser?.id == c.userId,
                            playing = playingId.value == c.id,
                            onReply = { replyTo.value = c },
                            onLike = { toggleLike(c) },
                            onPlay = {
                                val url = c.audioUrl
                                if (playingId.value == c.id) {
                                    // Tapping the row that is already playing stops it and clears
                                    // the marker.
                                    player.stop()
                                    playingId.value = null
                                } else if (url != null) {
                                    // Playback starts only when the comment has an audio URL.
                                    // onFinished resets the marker so the icon returns to play
                                    // when the clip ends.
                                    player.play(url, scope, onFinished = { playingId.value = null })
                                    playingId.value = c.id
                                }
                            },
                            onDelete = {
                                scope.launch {
                                    // Without a token the delete is silently skipped. A failed
                                    // delete is also ignored, and the list is reloaded only on
                                    // success.
                                    val token = Graph.auth.validAccessToken() ?: return@launch
                                    runCatching { LearnService.itemCommentDelete(c.id, token) }
                                        .onSuccess { load() }
                                }
                            },
                            onReport = { reportTarget.value = c.id },
                        )
                    }
                }
                // This spacer is added after every one of the three states, so the last row never
                // touches the input area.
                item { Spacer(Modifier.height(12.dp)) }
            }
            // A null or empty message hides the error line entirely.
            val err = errorText.value
            if (!err.isNullOrEmpty()) {
                Text(
                    err,
                    color = Color(0xFF999999),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
            // The banner exists only while a reply target is set, and the close icon turns the
            // next post back into a top-level comment.
            replyTo.value?.let { target ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "回复 @${target.nickname}",
                        color = Color(0xFF999999),
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f),
                    )
                    Icon(
                        Icons.Filled.Close,
                        null,
                        tint = Color(0xFF999999),
                        modifier = Modifier.size(16.dp).clickable { replyTo.value = null },
                    )
                }
            }
            // 双模式输入:键盘 = 文本框,麦克风 = 按住录音。
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon shows the mode the user would switch to: a microphone while typing and
                // a keyboard while in voice mode.
                Icon(
                    if (voiceMode.value) Icons.Filled.Keyboard else Icons.Filled.Mic,
                    null,
                    tint = Color(0xFF999999),
                    modifier = Modifier.size(26.dp).clickable { voiceMode.value = !voiceMode.value },
                )
                Spacer(Modifier.width(10.dp))
                // The gesture receives the state holders rather than their values. This lets it
                // read and write the same sending, cancel, reply and list state as the rest of the
                // sheet.
                if (voiceMode.value) {
                    // 按住说话:按下开始录音,松手停止并发送,上滑取消。
                    Box(
                        Modifier
                            .weight(1f)
                            .height(40.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(
                                when {
                                    // The colours are checked in order, so a send in flight shows
                                    // grey even when the cancel state is also set.
                                    sending.value -> Color(0xFFCCCCCC)
                                    recordCancel.value -> Color(0xFF999999)
                                    else -> LearnColor.brand
                                },
                            )
                            .pointerInput(
                                Unit,
                                VoiceRecordGesture(context, micPermission, recorder, sending, recordCancel, scope, itemId, replyTo, errorText, comments),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            when {
                                sending.value -> "发送中…"
                                // The label follows the same priority as the colour: sending
                                // first, then recording (release to cancel or release to send),
                                // then the idle prompt.
                                recorder.isRecording -> if (recordCancel.value) "松开取消" else "松开发送"
                                else -> "按住 说话"
                            },
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                } else {
                    CompactInputField(
                        value = text.value,
                        onValueChange = { text.value = it },
                        placeholder = "说点什么…",
                        modifier = Modifier.weight(1f),
                        background = Color(0xFFF2F3F5),
                    )
                    Spacer(Modifier.width(8.dp))
                    // Blank text or a send in flight disables the button, and sendText repeats
                    // both checks itself.
                    val canSend = text.value.isNotBlank() && !sending.value
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(18.dp))
                            .background(if (canSend) LearnColor.brand else Color(0xFFDDDDDD))
                            .clickable(enabled = canSend) { sendText() }
                            .padding(horizontal = 16.dp, vertical = 9.dp),
                    ) {
                        Text(
                            "发送",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }

    // The id is captured when the dialog opens, so the report goes to the comment that was chosen
    // even if the state changes later.
    reportTarget.value?.let { id ->
        ReportReasonDialog(
            onDismiss = { reportTarget.value = null },
            onPick = { reason ->
                scope.launch {
                    reportComment(id, reason)
                }
            },
        )
    }
}

/**
 * Draws one comment with its avatar, name, body (text or an audio pill), date, reply link, like
 * column and an overflow menu. All actions are passed up through callbacks.
 */
@Composable
private fun CommentRow(
    comment: LearnComment,
    indent: Int,
    isMine: Boolean,
    playing: Boolean,
    onReply: () -> Unit,
    onLike: () -> Unit,
    onPlay: () -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
) {
    val menuOpen = remember { mutableStateOf(false) }
    // Each indent level adds 28dp of start padding, so a reply (indent 1) starts 28dp in from a
    // top-level comment.
    Row(Modifier.fillMaxWidth().padding(start = (indent * 28).dp, top = 12.dp), verticalAlignment = Alignment.Top) {
        // 头像 32
        Box(
            Modifier.size(32.dp).clip(CircleShape).background(Color(0xFFF0F0F0)),
            contentAlignment = Alignment.Center,
        ) {
            // A null or empty avatar URL falls back to a grey person icon inside the same 32dp
            // circle.
            if (!comment.avatarUrl.isNullOrEmpty()) {
                AsyncImage(
                    model = comment.avatarUrl,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp).clip(CircleShape),
                )
            } else {
                Icon(Icons.Filled.Person, null, tint = Color(0xFFBBBBBB), modifier = Modifier.size(18.dp))
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(comment.nickname, color = Color(0xFF999999), fontSize = 12.sp)
                if (!comment.replyNickname.isNullOrEmpty()) {
                    Text(" 回复 @${comment.replyNickname}", color = Color(0xFF999999), fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(3.dp))
            // Only type "audio" gets the play pill; any other type is drawn as plain text.
            if (comment.type == "audio") {
                Row(
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(LearnColor.brand)
                        .clickable(onClick = onPlay)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        null,
                        tint = Color.White,
                        modifier = Modifier.size(12.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    // The waveform is drawn with a larger level while this row is playing than
                    // while it is idle.
                    LearnWaveform(if (playing) 0.5f else 0.1f, Modifier.width(30.dp).height(22.dp), 5)
                    Spacer(Modifier.width(8.dp))
                    // A missing duration is shown as 0″ rather than hiding the label.
                    Text("${comment.durationSec ?: 0}″", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                // An audio comment that also has text shows that text as a smaller grey caption
                // under the pill.
                if (!comment.content.isNullOrEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Text(comment.content ?: "", color = Color(0xFF999999), fontSize = 13.sp)
                }
            } else {
                Text(comment.content ?: "", color = Color(0xFF333333), fontSize = 14.sp)
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the first ten characters of the timestamp are shown, and a shorter string
                // is shown unchanged.
                Text(comment.createdAt.take(10), color = Color(0xFFCCCCCC), fontSize = 11.sp)
                Spacer(Modifier.width(12.dp))
                Text("回复", color = Color(0xFF999999), fontSize = 11.sp, modifier = Modifier.clickable(onClick = onReply))
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                if (comment.isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                null,
                tint = if (comment.isLiked) LearnColor.brand else Color(0xFFCCCCCC),
                modifier = Modifier.size(16.dp).clickable(onClick = onLike),
            )
            // The count comes from the server as loaded; the optimistic like flip does not change
            // it, and only a reload updates it.
            Text("${comment.likeCount}", color = Color(0xFFCCCCCC), fontSize = 10.sp)
        }
        Box {
            Icon(
                Icons.Filled.MoreVert,
                null,
                tint = Color(0xFFCCCCCC),
                modifier = Modifier.size(18.dp).clickable { menuOpen.value = true },
            )
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                // Each comment offers exactly one action: delete for the user's own comment and
                // report for anyone else's.
                if (isMine) {
                    // The menu is closed before the callback runs, so it does not stay open while
                    // the delete request is in flight.
                    DropdownMenuItem(text = { Text("删除") }, onClick = { menuOpen.value = false; onDelete() })
                } else {
                    DropdownMenuItem(text = { Text("举报") }, onClick = { menuOpen.value = false; onReport() })
                }
            }
        }
    }
}

/**
 * Fetches an item's comments for both the sheet's own reload and sendAudio. A null token is passed
 * through, so the fetch is still attempted while logged out.
 */
internal suspend fun loadLearnComments(itemId: Int, comments: MutableState<List<LearnComment>?>) {
    val result = runCatching {
        val token = Graph.auth.validAccessToken()
        LearnService.itemComments(itemId, token)
    }
    // Failures are swallowed, so the previous list (or null) stays in place and callers detect a
    // failed first load by checking for null.
    result.onSuccess { comments.value = it }
}

/**
 * Posts a recorded clip in two steps: it uploads the raw bytes to get an audio URL, then creates
 * the comment with that URL, the duration and the current reply target.
 */
internal fun sendAudio(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    itemId: Int,
    replyTo: MutableState<LearnComment?>,
    errorText: MutableState<String?>,
    comments: MutableState<List<LearnComment>?>,
    bytes: ByteArray,
    durationSec: Int,
) {
    // This is set before launching the coroutine so the button turns grey and reads "发送中…" at
    // once.
    sending.value = true
    scope.launch {
        val result = runCatching {
            val token = Graph.auth.validAccessToken() ?: throw Exception("请先登录")
            // The upload and the post share one runCatching, so a failed upload ends in onFailure
            // and no comment is created.
            val audioUrl = LearnService.uploadCommentAudio(bytes, token)
            // The reply target is read after the upload finishes, so a banner closed during the
            // upload turns the post into a top-level comment.
            LearnService.itemCommentPostAudio(itemId, audioUrl, durationSec, replyTo.value?.id, token)
        }
        // Success clears the reply target and sets the pending notice in the same way as a text
        // post; there is no text input to clear here.
        result.onSuccess { posted ->
            sending.value = false
            replyTo.value = null
            errorText.value =
                if (posted.status == "pending") posted.message ?: "已提交,审核通过后大家就能看到" else null
            // The reload writes into the list state passed in by the sheet, so the new clip
            // appears there once the fetch succeeds.
            loadLearnComments(itemId, comments)
        }.onFailure { e ->
            sending.value = false
            // The exception message is shown when present, and the generic failure text is used
            // otherwise.
            errorText.value = e.message ?: "发表失败"
        }
    }
}
