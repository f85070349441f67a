/*
 * Shows a list of past interpreter sessions and a replay view of one session's turns. The list
 * screen fetches sessions once with a token from Graph.auth and switches between error, spinner,
 * empty notice and the list. Long-pressing a card opens a menu to pin, rename or delete it, and
 * each action calls InterpreterService.sessionUpdate and then reloads the whole list. The detail
 * screen loads the turns with sessionDetail and draws them as InterpTurnBubble rows. Original
 * audio comes from InterpAudioStore when a saved copy exists and from InterpReplayer otherwise,
 * and playback stops when the screen is disposed.
 */
package com.lorvero.lorvero.ui.interpreter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.CircleShape
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.launch

// 翻译助手 · 历史记录（会话列表）+ 会话回顾。
// 列表项：标题 / timeLabel · turns · sceneTitle，长按 → 置顶/重命名/删除；点击进会话回顾。

private val PageBg = Color(0xFFF7F7FA)
private val Blue = Color(0xFF1677FF)
private val BlueBg = Color(0xFFEAF3FF)

/**
 * onOpenDetail receives the session id and a ready-made title for the detail screen's top bar.
 */
@Composable fun InterpreterHistoryScreen(onBack: () -> Unit, onOpenDetail: (Int, String) -> Unit) {
    // A null value means the list is still loading, and an empty list means the server returned no
    // sessions.
    var sessions by remember { mutableStateOf<List<InterpreterService.HistorySession>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the list loads once per entry into composition and has no retry.
    LaunchedEffect(Unit) {
        // A missing token is treated the same as a failed request.
        val token = Graph.auth.validAccessToken() ?: run { failed = true; return@LaunchedEffect }
        runCatching { InterpreterService.history(token) }
            .onSuccess { sessions = it }
            .onFailure { failed = true }
    }
    Column(Modifier.fillMaxSize().background(PageBg).statusBarsPadding()) {
        HistoryTopBar("翻译记录", onBack)
        // The branch order matters: failed is checked before the loading state, and sessions!! is
        // reached only after the null branch has been ruled out.
        when {
            failed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("加载失败", color = Color.Gray, fontSize = 14.sp) }
            sessions == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            sessions!!.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Filled.History, null, Modifier.size(34.dp), Color.LightGray)
                    Text("还没有翻译记录\n完成一次对话翻译后可以在这里回看", color = Color.Gray, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
            }
            else -> LazyColumn(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rows are keyed by index, so the remember(r.id) calls below reset a row's menu
                // and dialog state when a refresh puts a different session at the same index, for
                // example after a pin reorders the list.
                items(sessions!!.size) { i ->
                    val r = sessions!![i]
                    // The scope belongs to this row's composition, so its coroutines are cancelled
                    // if the row leaves the list.
                    val scope = rememberCoroutineScope()
                    var menu by remember(r.id) { mutableStateOf(false) }
                    var renaming by remember(r.id) { mutableStateOf(false) }
                    var renameText by remember(r.id) { mutableStateOf(r.title) }
                    var deleting by remember(r.id) { mutableStateOf(false) }
                    // 重新拉取列表；失败时保留当前列表
                    suspend fun refresh() {
                        // With no token the refresh quietly does nothing and the current list
                        // stays on screen.
                        val token = Graph.auth.validAccessToken() ?: return
                        sessions = runCatching { InterpreterService.history(token) }.getOrDefault(sessions ?: emptyList())
                    }
                    // Confirm closes the dialog before the request starts. Inside the launch,
                    // return@launch leaves the whole coroutine when there is no token, so refresh
                    // is skipped. A failed request is swallowed by runCatching and still triggers
                    // refresh.
                    if (renaming) {
                        AlertDialog(
                            onDismissRequest = { renaming = false },
                            title = { Text("重命名") },
                            text = { OutlinedTextField(value = renameText, onValueChange = { renameText = it }, singleLine = true) },
                            confirmButton = { TextButton(onClick = { renaming = false; scope.launch { runCatching { InterpreterService.sessionUpdate(r.id, "rename", renameText, Graph.auth.validAccessToken() ?: return@launch) }; refresh() } }) { Text("保存") } },
                            dismissButton = { TextButton(onClick = { renaming = false }) { Text("取消") } },
                        )
                    }
                    // Follows the rename flow, but sends "delete" with no text. Dismissing or
                    // cancelling only hides the dialog.
                    if (deleting) {
                        AlertDialog(
                            onDismissRequest = { deleting = false },
                            title = { Text("删除这条翻译记录") },
                            text = { Text("删除后无法恢复。") },
                            confirmButton = { TextButton(onClick = { deleting = false; scope.launch { runCatching { InterpreterService.sessionUpdate(r.id, "delete", null, Graph.auth.validAccessToken() ?: return@launch) }; refresh() } }) { Text("删除", color = Color.Red) } },
                            dismissButton = { TextButton(onClick = { deleting = false }) { Text("取消") } },
                        )
                    }
                    // Wrapping the menu and card in one Box places the DropdownMenu relative to
                    // the card.
                    Box(contentAlignment = Alignment.TopStart) {
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // The action is picked from r.pinned as it was when the menu opened. A
                        // pinned row sends "unpin" and any other row sends "pin", and the new
                        // state only appears after the refresh.
                        DropdownMenuItem(text = { Text(if (r.pinned) "取消置顶" else "置顶", fontSize = 14.sp) }, onClick = { menu = false; scope.launch { runCatching { InterpreterService.sessionUpdate(r.id, if (r.pinned) "unpin" else "pin", null, Graph.auth.validAccessToken() ?: return@launch) }; refresh() } })
                        // Reloads the current title so edits left from an earlier cancelled rename
                        // are discarded.
                        DropdownMenuItem(text = { Text("重命名", fontSize = 14.sp) }, onClick = { menu = false; renameText = r.title; renaming = true })
                        DropdownMenuItem(text = { Text("删除", fontSize = 14.sp, color = Color.Red) }, onClick = { menu = false; deleting = true })
                    }
                    Surface(
                        color = Color.White, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth().combinedClickable(onClick = { onOpenDetail(r.id, "${r.sceneTitle} · ${r.timeLabel}") }, onLongClick = { menu = true }),
                    ) {
                        Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.History, null, Modifier.size(16.dp), Color.Gray)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                // Uses the first non-empty of title, preview and sceneTitle. For
                                // example, an empty title with preview "Olá" shows "Olá".
                                Text(r.title.ifEmpty { r.preview.ifEmpty { r.sceneTitle } }, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text("${r.timeLabel} · ${r.turns} 回合 · ${r.sceneTitle}", color = Color.Gray, fontSize = 12.sp)
                            }
                            // The pin mark appears only on pinned sessions, at the end of the row.
                            if (r.pinned) Icon(Icons.Filled.PushPin, null, Modifier.size(13.dp), Color(0xFFD48806))
                        }
                    }
                    }
                }
            }
        }
    }
}

/**
 * A round back button and a single-line bold title that ends in an ellipsis when it is too long.
 * Both screens use it.
 */
@Composable private fun HistoryTopBar(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.size(38.dp).background(Color.White, CircleShape).clickable { onBack() }, contentAlignment = Alignment.Center) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(20.dp))
        }
        Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * title comes from the list screen's onOpenDetail call.
 */
@Composable fun InterpreterHistoryDetailScreen(sessionId: Int, title: String, onBack: () -> Unit) {
    var turns by remember { mutableStateOf<List<InterpreterService.DetailTurn>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Holds the index of the one expanded bubble, or null when none is selected.
    var selectedTurn by remember { mutableStateOf<Int?>(null) }
    val ctx = LocalContext.current
    val replayScope = rememberCoroutineScope()
    // One replayer per screen instance, running in the screen's coroutine scope.
    val replayer = remember { InterpReplayer(replayScope) }
    // Stops playback when the screen leaves composition, so audio does not keep playing after
    // navigating back.
    DisposableEffect(Unit) { onDispose { replayer.stop() } }
    // Keyed on sessionId, so the load runs again if the id changes while the screen is shown.
    LaunchedEffect(sessionId) {
        val token = Graph.auth.validAccessToken() ?: run { failed = true; return@LaunchedEffect }
        // A missing token or a fetch failure shows the error text rather than the spinner.
        runCatching { InterpreterService.sessionDetail(sessionId, token) }
            .onSuccess { turns = it }
            .onFailure { failed = true }
    }
    Column(Modifier.fillMaxSize().background(PageBg).statusBarsPadding()) {
        HistoryTopBar(title, onBack)
        when {
            failed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("加载失败", color = Color.Gray, fontSize = 14.sp) }
            // An empty turn list falls through to an empty LazyColumn with no placeholder text.
            turns == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else -> LazyColumn(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(turns!!.size) { i ->
                    val t = turns!![i]
                    InterpTurnBubble(
                        dir = if (t.direction == "pt2zh") InterpreterClient.Direction.PT2ZH else InterpreterClient.Direction.ZH2PT,
                        original = t.original,
                        translated = t.translated,
                        ann = if (t.annFlag) InterpreterClient.Annotation(true, t.annTone, t.annSub, t.annReplies) else null,
                        isSelected = selectedTurn == i,
                        onSelect = { selectedTurn = if (selectedTurn == i) null else i },
                        onPlayReplayBlob = null,
                        onPlayReplay = null,
                        onPlayOriginal = { text, lang ->
                            // 优先播放本地保存的原声，没有时再合成
                            val bytes = InterpAudioStore.get(ctx, sessionId, i + 1)
                            if (bytes != null) replayer.playBytes(ctx, "interp-orig-$sessionId-$i", bytes)
                            else replayer.replay(ctx, text, lang)
                        },
                    )
                }
            }
        }
    }
}
