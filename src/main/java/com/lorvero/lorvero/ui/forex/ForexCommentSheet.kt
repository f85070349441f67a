/*
 * Shows a post's comments in a full-height bottom sheet and lets the signed-in user add, reply to,
 * delete or report them. ForexCommentSheet holds all the sheet's state: the loaded list, a loading
 * flag, the draft text, the comment being answered, the id being reported and a sending flag.
 * Comments load once when the sheet enters composition and again after each successful add or
 * delete. Every successful load reports the flat comment count through onCountChanged. CommentRow
 * draws one comment or reply and passes reply, report and delete back to the sheet, which makes
 * the calls through ForexService and ugcReport.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.common.CompactInputField
import com.lorvero.lorvero.ui.common.ReportReasonDialog
import com.lorvero.lorvero.ui.common.ugcReport
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The opt-in is needed because ModalBottomSheet and its state are experimental Material 3 APIs.
 * onDismiss is passed as the sheet's dismiss request, so the caller decides when the sheet leaves
 * composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForexCommentSheet(
    postId: Int,
    onDismiss: () -> Unit,
    onOpenUser: (Int) -> Unit,
    onCountChanged: (Int) -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
    // halfway.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // All state is kept with remember, so it survives recomposition but starts fresh each time the
    // sheet enters composition again.
    val comments = remember { mutableStateOf<List<FXComment>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val draft = remember { mutableStateOf("") }
    // replyTarget is the comment being answered, and null means a new top-level comment. Both its
    // id and its author's id feed the add request.
    val replyTarget = remember { mutableStateOf<FXComment?>(null) }
    // A non-null id here is what shows the report dialog at the end of this function.
    val reportTarget = remember { mutableStateOf<Int?>(null) }
    // sending makes send taps return early while a send is in flight.
    val sending = remember { mutableStateOf(false) }

    // Every top-level comment plus its replies
    fun flatCount(list: List<FXComment>): Int = list.sumOf { item -> 1 + item.replies.size }

    // load replaces the whole list on success and reports flatCount. For example, two top-level
    // comments with 3 and 0 replies give (1+3)+(1+0) = 5. It is called by the launch effect, after
    // a delete and after a send.
    suspend fun load() {
        val token = Graph.auth.validAccessToken()
        // A null token is still passed through, unlike delete. A failure shows a hint, leaving
        // the previous list in place and the count unreported.
        runCatching { ForexService.talkComments(postId, token) }
            .onSuccess {
                comments.value = it
                onCountChanged(flatCount(it))
            }
            .onFailure {
                // Cancellation is rethrown, so that leaving the sheet stops the coroutine instead
                // of showing the failure hint.
                if (it is CancellationException) throw it
                android.widget.Toast.makeText(context, "评论加载失败", android.widget.Toast.LENGTH_SHORT).show()
            }
    }

    // Runs in the sheet's scope. Without a token it does nothing, and on success it reloads so
    // that the list and the reported count drop the removed comment.
    fun deleteComment(id: Int) {
        scope.launch {
            val token = Graph.auth.validAccessToken() ?: return@launch
            runCatching { ForexService.talkCommentDelete(token, id) }
                .onSuccess { load() }
                .onFailure {
                    if (it is CancellationException) throw it
                    android.widget.Toast.makeText(context, "删除失败", android.widget.Toast.LENGTH_SHORT).show()
                }
        }
    }

    // Keyed on Unit, so this runs once each time the sheet enters composition. The loading flag is
    // cleared only after load returns, so the spinner stays until the first result or failure.
    LaunchedEffect(Unit) {
        loading.value = true
        load()
        loading.value = false
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
            Text(
                "评论",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 10.dp),
            )
            // weight(1f) gives the list the space left after the title, the reply banner and the
            // input row, which keeps the input pinned at the bottom.
            Box(modifier = Modifier.weight(1f)) {
                // The spinner takes priority over the empty hint. After a failed first load the
                // list is still empty, so the hint shows.
                when {
                    loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = FXColor.brand)
                    }
                    comments.value.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("还没有评论,来抢沙发", color = Color(0xFF999999), fontSize = 13.sp)
                    }
                    else -> LazyColumn {
                        // Each top-level comment is one lazy item, and its replies are drawn
                        // inside that same item, so a comment and its replies scroll and recompose
                        // as one unit.
                        items(comments.value) { item ->
                            CommentRow(
                                comment = item,
                                isReply = false,
                                onReply = { replyTarget.value = item },
                                onReport = { reportTarget.value = item.id },
                                onDelete = { deleteComment(item.id) },
                            )
                            // Replies appear flat under their parent. Tapping a reply sets
                            // replyTarget to that reply, not to the top-level comment.
                            item.replies.forEach { reply ->
                                CommentRow(
                                    comment = reply,
                                    isReply = true,
                                    onReply = { replyTarget.value = reply },
                                    onReport = { reportTarget.value = reply.id },
                                    onDelete = { deleteComment(reply.id) },
                                )
                            }
                        }
                        // A trailing gap keeps the last comment off the list's edge.
                        item { Spacer(Modifier.height(8.dp)) }
                    }
                }
            }

            // The value is copied into a local so that the non-null smart cast holds inside the
            // banner.
            val target = replyTarget.value
            if (target != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF5F5F5), RoundedCornerShape(8.dp))
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("回复 ${target.user.nickname}", modifier = Modifier.weight(1f), color = Color(0xFF666666), fontSize = 12.sp)
                    // Closing the banner clears only the target. The draft text stays.
                    IconButton(onClick = { replyTarget.value = null }, modifier = Modifier.size(20.dp)) {
                        Icon(Icons.Rounded.Close, null, tint = Color(0xFF999999), modifier = Modifier.size(14.dp))
                    }
                }
                Spacer(Modifier.height(6.dp))
            }

            // imePadding lifts the input row above the keyboard, and navigationBarsPadding keeps
            // it clear of the system navigation bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
                    .imePadding()
                    .navigationBarsPadding(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The placeholder switches to the reply prompt whenever a reply target is set.
                CompactInputField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    placeholder = if (replyTarget.value != null) "回复..." else "说点什么...",
                    modifier = Modifier.weight(1f),
                    focus = true,
                    background = Color(0xFFF2F3F5),
                )
                Spacer(Modifier.width(8.dp))
                // The draft is trimmed before the check, so whitespace-only text is never sent,
                // and the trimmed value is what gets posted.
                IconButton(onClick = {
                    val value = draft.value.trim()
                    if (value.isEmpty() || sending.value) return@IconButton
                    scope.launch {
                        sending.value = true
                        val token = Graph.auth.validAccessToken()
                        runCatching {
                            // When signed out, a hint is shown and the send fails, so the draft and
                            // reply target are kept.
                            if (token == null) {
                                android.widget.Toast.makeText(context, "请先登录", android.widget.Toast.LENGTH_SHORT).show()
                                throw ForexService.ForexError("请先登录")
                            } else {
                                // parentId and replyTo are read from replyTarget when the request
                                // is built. Both are null for a top-level comment.
                                ForexService.talkCommentAdd(
                                    token = token,
                                    postId = postId,
                                    content = value,
                                    parentId = replyTarget.value?.id,
                                    replyTo = replyTarget.value?.user?.id,
                                )
                            }
                        }.onSuccess {
                            // The draft and the reply target are cleared only after the add
                            // succeeds, and then the list is reloaded.
                            draft.value = ""
                            replyTarget.value = null
                            load()
                        }
                        // This runs after the reload finishes, because load suspends inside
                        // onSuccess, so sending stays blocked until the new list is in.
                        sending.value = false
                    }
                }) {
                    Icon(Icons.Rounded.KeyboardArrowUp, null, tint = Color(0xFF444444))
                }
            }
        }
    }

    // The report dialog is drawn outside the bottom sheet and appears whenever reportTarget holds
    // an id.
    val rt = reportTarget.value
    if (rt != null) {
        ReportReasonDialog(
            title = "举报评论",
            onDismiss = { reportTarget.value = null },
            onPick = { reason ->
                scope.launch {
                    // rt is captured from the composition that showed the dialog, so the report
                    // names the comment that opened it.
                    val token = Graph.auth.validAccessToken()
                    runCatching {
                        if (token == null) {
                            android.widget.Toast.makeText(context, "请先登录", android.widget.Toast.LENGTH_SHORT).show()
                        } else {
                            // The result is ignored, and a failure shows a hint.
                            ugcReport("forex_post_comment", rt, reason)
                        }
                    }.onFailure {
                        if (it is CancellationException) throw it
                        android.widget.Toast.makeText(context, "举报失败", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            },
        )
    }
}

/**
 * Draws one comment row. Tapping anywhere on the row starts a reply to it, and the arrow opens a
 * menu with delete for the user's own comments or report for anyone else's. isReply only indents
 * the row by 32 dp.
 */
@Composable
private fun CommentRow(
    comment: FXComment,
    isReply: Boolean,
    onReply: () -> Unit,
    onReport: () -> Unit,
    onDelete: () -> Unit,
) {
    val showMenu = remember { mutableStateOf(false) }
    // The current user is read on each recomposition. When signed out, isMine is false, so only
    // report is offered.
    val me = Graph.auth.user.value
    val isMine = me != null && comment.user.id == me.id

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = if (isReply) 32.dp else 0.dp, top = 8.dp)
            .clickable { onReply() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // A grey 30 dp circle with no image drawn into it.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(Color(0xFFE8E8E8)),
        )
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(comment.user.nickname, color = Color(0xFF666666), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            // replyTo is inserted as it stands after the reply label. When it is null, the content
            // shows without a prefix.
            val prefix = if (comment.replyTo != null) "回复 ${comment.replyTo}: " else ""
            Text(prefix + comment.content, color = Color(0xFF1A1A1A), fontSize = 14.sp)
            Spacer(Modifier.height(2.dp))
            Text(comment.time, color = Color(0xFFBBBBBB), fontSize = 11.sp)
        }
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { showMenu.value = true }, modifier = Modifier.size(24.dp)) {
                Icon(Icons.Rounded.KeyboardArrowDown, null, tint = Color(0xFF999999), modifier = Modifier.size(14.dp))
            }
            // The menu is composed only while open, with expanded fixed to true, so dismissing it
            // removes it from composition.
            if (showMenu.value) {
                DropdownMenu(expanded = true, onDismissRequest = { showMenu.value = false }) {
                    // Each item closes the menu before it calls back to the sheet.
                    if (isMine) {
                        DropdownMenuItem(
                            text = { Text("删除", color = Color(0xFFE8594A), fontSize = 12.sp) },
                            onClick = { showMenu.value = false; onDelete() },
                        )
                    } else {
                        DropdownMenuItem(
                            text = { Text("举报该评论", fontSize = 12.sp) },
                            onClick = { showMenu.value = false; onReport() },
                        )
                    }
                }
            }
        }
    }
}

/** Shared composable lambdas of ForexCommentSheet.kt. */
internal object ForexCommentSheetSingletons {

	/**
	 * A send icon with the brand tint and a content description.
	 */
	internal val `lambda$_1429917200`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.Send,
			contentDescription = "发送",
			tint = FXColor.brand
		)
	}

	/**
	 * A plain report label.
	 */
	internal val `lambda$_1928767888`: @Composable () -> Unit = {
		Text(
			text = "举报"
		)
	}

	/**
	 * A plain delete label.
	 */
	internal val `lambda$_568440473`: @Composable () -> Unit = {
		Text(
			text = "删除"
		)
	}

	/**
	 * A 16 dp more-options icon with a fixed tint and no content description.
	 */
	internal val `lambda$_680549794`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.MoreVert,
			contentDescription = null,
			modifier = Modifier.size(16.dp),
			tint = Color(4291611852)
		)
	}

	/**
	 * A 60 dp spacer. Its LazyItemScope receiver lets it serve as the content of a lazy list item.
	 */
	internal val `lambda$1976135190`: @Composable LazyItemScope.() -> Unit = {
		Spacer(
			modifier = Modifier.height(60.dp)
		)
	}

	/**
	 * A 14 dp close icon with a content description and a fixed tint.
	 */
	internal val `lambda$12230536`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.Close,
			contentDescription = "取消回复",
			modifier = Modifier.size(14.dp),
			tint = Color(4288256409)
		)
	}
}
