/*
 * Shows a bottom-sheet chat where the learner asks questions by typing or by a hold-to-talk voice
 * button, and can play teacher replies as audio. The message list, the sending flag and the error
 * text all come from the shared LearnQaStore flows, so the sheet renders store state and hands
 * each send or explain request to a coroutine in its own scope. When a current learning item is
 * passed in, a context strip offers two explain actions for that item. Local state holds the input
 * mode, the draft, the cancel-drag flag and which reply is loading or playing, and the recorder
 * and player are released when the sheet leaves composition. QaBubble draws teacher and user
 * messages in two different layouts.
 */
package com.lorvero.lorvero.ui.learn

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

/**
 * 学习页 AI 解惑聊天底部弹层：
 * 顶部"AI解惑"标题 → 消息列表（老师回复可播放语音）→ [当前卡信息条+两解释按钮] → 文字/语音[按住提问]。
 * 消息跨次保留（LearnQaStore）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LearnQaChatSheet(
    currentItem: LearnItem?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as Compose state, so any store update recomposes the list without the sheet
    // keeping its own copy of the messages.
    val messages by LearnQaStore.messages.collectAsState()
    val sending by LearnQaStore.sending.collectAsState()
    val error by LearnQaStore.errorText.collectAsState()
    val listState = rememberLazyListState()

    // 输入区：文字模式 / 按住提问模式
    var voiceMode by remember { mutableStateOf(false) }
    // The draft exists only inside this sheet and is cleared before the send coroutine runs, so a
    // failed send does not restore it.
    var draft by remember { mutableStateOf("") }
    // 按住录音时手指移出按钮：松开即取消
    var willCancel by remember { mutableStateOf(false) }

    // 当前正在播的回复音频（气泡高亮）
    var playingId by remember { mutableStateOf<Int?>(null) }
    // Set only while the reply's audio is being fetched, so the bubble shows a spinner in place of
    // the play icon; it is separate from playingId, which is set only after playback starts.
    var loadingAudioId by remember { mutableStateOf<Int?>(null) }
    // Remembered so one player survives recompositions; the DisposableEffect above stops it when
    // the sheet is disposed.
    val player = remember { LearnPlayer() }

    val recorder = remember { LearnCommentRecorder(context) }

    // 录音与播放收尾
    DisposableEffect(Unit) { onDispose { recorder.cancel(); player.stop() } }

    // 按住录音用的麦克风权限请求（授予后不自动开录，需再按一次）
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // 打开时拉历史；消息变化滚底
    LaunchedEffect(Unit) { LearnQaStore.loadIfNeeded() }
    // Keyed on the count, so it re-runs only when messages are added or removed, not when an
    // existing message changes; with 5 messages it scrolls to index 4, the last message rather
    // than the progress item appended after it.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    // 点同一条则停止；否则先取音频再播放
    fun togglePlay(m: LearnQaMessage) {
        // Tapping the bubble that is already playing stops playback; any other bubble goes through
        // fetch then play.
        if (playingId == m.id) {
            player.stop(); playingId = null
        } else scope.launch {
            // The loading marker is cleared right after the fetch whatever its result, and a null
            // result simply plays nothing, with no error shown here.
            loadingAudioId = m.id
            val audio = LearnQaStore.fetchAudio(m.id)
            loadingAudioId = null
            if (audio != null) {
                // The completion callback clears playingId, so the bubble returns to "play" on its
                // own when the audio ends.
                player.play(audio, scope) { playingId = null }
                playingId = m.id
            }
        }
    }

    // Skipping the partial state makes the sheet open straight to its full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val screenH = LocalConfiguration.current.screenHeightDp
    // Fixed at 86% of screen height, e.g. an 800dp screen gives a 688dp sheet.
    val sheetHeight = (screenH * 0.86f).dp
    // 消息列表向上的剩余纵向滚动与惯性在此消耗，不再传给底部弹层
    val swallowUpward = remember {
        // Consumes only the leftover delta and velocity with negative y after the list has
        // scrolled; positive leftovers still reach the parent sheet, so dragging down at the top
        // of the list can still move the sheet.
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
                if (available.y < 0f) Offset(0f, available.y) else Offset.Zero
            /**
             * The same split for fling velocity, so a fast swipe past the list's end does not
             * carry over to the sheet.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
                if (available.y < 0f) Velocity(0f, available.y) else Velocity.Zero
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Color.White) {
        // The column has a fixed height, so the list's weight(1f) gets whatever is left after the
        // title, error line, context strip and input row.
        Column(Modifier.fillMaxWidth().height(sheetHeight)) {
            // 标题
            Text(
                "AI解惑",
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 8.dp),
            )

            // 消息列表
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).padding(horizontal = 16.dp)
                    .nestedScroll(swallowUpward),
            ) {
                // A placeholder item is shown when the history is empty; the progress item below
                // can still follow it while a send is pending.
                if (messages.isEmpty()) {
                    item {
                        Text(
                            "还没有消息",
                            color = Color(0xFF999999), fontSize = 13.sp,
                            modifier = Modifier.padding(vertical = 24.dp),
                        )
                    }
                } else {
                    // Keying by id keeps each bubble's identity across updates; LazyColumn
                    // requires these keys to be unique, so duplicate message ids would fail.
                    items(messages, key = { it.id }) { m ->
                        QaBubble(
                            m = m,
                            playing = playingId == m.id,
                            loading = loadingAudioId == m.id,
                            onPlay = { togglePlay(m) },
                        )
                    }
                }
                // Appended after the messages while a request is in flight.
                if (sending) item {
                    CircularProgressIndicator(Modifier.padding(8.dp).size(18.dp), strokeWidth = 2.dp)
                }
            }

            // Hides the line for both null and empty text; `error ?: ""` is needed because a
            // delegated property cannot be smart-cast to non-null.
            if (!error.isNullOrEmpty()) {
                Text(
                    error ?: "",
                    color = LearnColor.brand, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }

            // 当前上下文 + 两个解释按钮（有卡片时）
            if (currentItem != null) {
                Column(
                    Modifier.fillMaxWidth()
                        .background(Color(0xFFF7F7FA))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    // The gloss is added in parentheses only when it is non-empty, e.g. an item
                    // with an empty glossZh shows just the prompt text.
                    Text(
                        "当前你在学习「${currentItem.promptPt}」${if (currentItem.glossZh.isNotEmpty()) "(${currentItem.glossZh})" else ""}，是否发给AI获得更多解释？",
                        color = Color(0xFF999999), fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Both explain buttons are disabled while sending, which keeps a second
                        // request from starting before the first finishes.
                        Box(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(17.dp))
                                .background(LearnColor.brandSoft)
                                .clickable(enabled = !sending) { scope.launch { explainBrief(currentItem) } }
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text("简短解释", color = LearnColor.brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                        Box(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(17.dp))
                                .background(LearnColor.brand)
                                .clickable(enabled = !sending) { scope.launch { explainDetailed(currentItem) } }
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text("详细解释", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                    }
                }
            }

            // 输入区：[模式切换图标] + (按住提问 | 文本框+发送)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon shows the mode a tap switches to: keyboard while in voice mode,
                // microphone while typing.
                Icon(
                    if (voiceMode) Icons.Filled.Keyboard else Icons.Filled.Mic,
                    null,
                    modifier = Modifier.size(26.dp).clickable { voiceMode = !voiceMode },
                    tint = Color(0xFF999999),
                )
                Spacer(Modifier.width(10.dp))

                if (voiceMode) {
                    // 按住提问：按住录音，松开发送
                    Box(
                        Modifier
                            .weight(1f)
                            .height(40.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(
                                when {
                                    // Sending takes priority over the cancel colour, so a press
                                    // ignored during a send never shows the cancel state.
                                    sending -> Color(0xFFCCCCCC)
                                    willCancel -> Color(0xFF999999)
                                    else -> LearnColor.brand
                                },
                            )
                            .pointerInput(Unit) {
                                // The block runs once per press; with the Unit key it is never
                                // restarted, but `sending` is a delegated State, so each read here
                                // still sees the current value.
                                awaitEachGesture {
                                    val down = awaitFirstDown()
                                    // A press during a send is ignored entirely: nothing is
                                    // recorded and the next press is awaited.
                                    if (sending) return@awaitEachGesture
                                    // Permission is checked on every press; when it is missing,
                                    // this press only triggers the system request and records
                                    // nothing.
                                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                                        != PackageManager.PERMISSION_GRANTED
                                    ) {
                                        micPerm.launch(Manifest.permission.RECORD_AUDIO)
                                        return@awaitEachGesture
                                    }
                                    // Recording begins on the first touch, before any movement is
                                    // seen.
                                    recorder.start()
                                    // 手指移到按钮上方即视为取消
                                    while (true) {
                                        // Only the pointer that started the gesture is tracked; if
                                        // its change disappears from the event, the loop ends as
                                        // if the finger had lifted.
                                        val change = awaitPointerEvent().changes
                                            .firstOrNull { it.id == down.id } ?: break
                                        // Positions are local to the button, so a negative y means
                                        // the finger is above its top edge, e.g. y = -10 sets
                                        // cancel, and sliding back inside clears it.
                                        willCancel = change.position.y < 0f
                                        if (!change.pressed) break
                                    }
                                    // The flag is copied and then reset, so the button's colour
                                    // and label return to normal before the recording is discarded
                                    // or sent.
                                    val cancel = willCancel
                                    willCancel = false
                                    // A null result from stop sends nothing; otherwise the first
                                    // element's bytes are Base64-encoded with NO_WRAP, giving a
                                    // single line without newlines, before being sent.
                                    if (cancel) recorder.cancel()
                                    else recorder.stop()?.let { file -> scope.launch { LearnQaStore.sendAudio(android.util.Base64.encodeToString(file.first, android.util.Base64.NO_WRAP)) } }
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            when {
                                sending -> "发送中…"
                                // The label follows the same order as the colour: sending first,
                                // then the recording state, with the cancel flag choosing between
                                // its two prompts.
                                recorder.isRecording -> if (willCancel) "松开取消" else "松开发送"
                                else -> "按住 问问题"
                            },
                            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                } else {
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        modifier = Modifier.weight(1f).heightIn(min = 40.dp),
                        textStyle = TextStyle(fontSize = 14.sp),
                        placeholder = { Text("输入问题", fontSize = 14.sp) },
                        shape = RoundedCornerShape(20.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    // The send button is enabled only when the draft has non-whitespace text and
                    // no send is running; whitespace-only input is never sent.
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(18.dp))
                            .background(
                                if (draft.isNotBlank() && !sending) LearnColor.brand else Color(0xFFDDDDDD)
                            )
                            .clickable(enabled = draft.isNotBlank() && !sending) {
                                // The text is captured before the draft is cleared, so the
                                // coroutine sends what was typed, untrimmed, while the field
                                // empties immediately.
                                val q = draft
                                draft = ""
                                scope.launch { LearnQaStore.sendText(q) }
                            }
                            .padding(horizontal = 16.dp, vertical = 9.dp),
                    ) { Text("发送", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}

/**
 * Stateless: the parent decides which bubble is playing or loading and handles taps through
 * onPlay.
 */
@Composable
private fun QaBubble(
    m: LearnQaMessage,
    playing: Boolean,
    loading: Boolean,
    onPlay: () -> Unit,
) {
    // Only teacher messages get the avatar and play control; user messages are right-aligned text
    // only.
    if (m.isTeacher) {
        // 老师消息：左侧头像 + 灰底气泡 + 播放按钮
        Row(verticalAlignment = Alignment.Top) {
            Box(
                Modifier.size(28.dp).clip(CircleShape).background(LearnColor.brand.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.AutoAwesome, null, modifier = Modifier.size(14.dp), tint = LearnColor.brand) }
            Spacer(Modifier.width(8.dp))
            Column {
                Text(
                    m.content,
                    color = Color(0xFF222222), fontSize = 14.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFFF5F5F5))
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                )
                // 播放按钮
                Row(
                    Modifier.padding(top = 4.dp, start = 4.dp).clickable(onClick = onPlay),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner takes the icon's place while audio loads; once playing, the icon
                    // becomes pause and the label changes to match.
                    if (loading) CircularProgressIndicator(Modifier.size(11.dp), color = Color(0xFF999999), strokeWidth = 1.5.dp)
                    else Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, modifier = Modifier.size(13.dp), tint = Color(0xFF999999))
                    Spacer(Modifier.width(4.dp))
                    Text(if (playing) "播放中" else "播放", color = Color(0xFF999999), fontSize = 11.sp)
                }
            }
        }
    } else {
        // 用户消息：右对齐 brand 底
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // A full-width row with End arrangement pushes the user bubble to the right edge.
            Text(
                m.content,
                color = Color.White, fontSize = 14.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(LearnColor.brand)
                    .padding(horizontal = 12.dp, vertical = 9.dp),
            )
        }
    }
}
