/*
 * Runs the live two-way interpreter screen. On entry it checks login and access; the start button
 * asks for microphone permission, then startSession opens a server session, gives its prompts and
 * token to the client and starts the foreground service. Client callbacks feed back in: finished
 * turns and Portuguese originals launch coroutines on the screen scope, and each turn's audio is
 * stored by session id and turn number. Turns render from client state and play through
 * InterpReplayer. Leaving goes through InterpreterScreenDisposable, and the two top-level
 * functions annotate one turn and end the session with a turn upload.
 */
package com.lorvero.lorvero.ui.interpreter

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

private val InterpBg = Color(0xFFF7F7FA)
private val InterpBlue = Color(0xFF1677FF)

/**
 * 对话翻译（实时双向语音）：检查权限与开通状态，选场景开始一场会话，按住中文 / 葡语键说话，
 * 也可打字翻成葡语；每轮存到服务端，葡语原话附语境标注；离开时结束会话并上传全文。
 */
@Composable
fun InterpreterScreen(onBack: () -> Unit, onOpenHistory: () -> Unit, onOpenTChat: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // applicationContext keeps the activity out of the client; remember keeps one client per
    // screen visit.
    val client = remember { InterpreterClient(context.applicationContext) }
    val replayer = remember { InterpReplayer(scope) }
    // Null until a session starts; shared by the callbacks, the play buttons and the leave
    // handler.
    val sessionIdState = remember { mutableStateOf<Int?>(null) }
    val access = remember { mutableStateOf<InterpreterService.Access?>(null) }
    val scene = remember { mutableStateOf(InterpreterService.Scene.GENERAL) }
    val notice = remember { mutableStateOf<String?>(null) }
    val input = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<Int?>(null) }
    // Set through the hold gesture's callback, and shows the release-to-cancel hint.
    val cancelArmed = remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    val focusManager = LocalFocusManager.current
    // 90dp in pixels (for example 270 at density 3), passed to awaitHoldGesture as the cancel
    // distance.
    val cancelPx = with(LocalDensity.current) { 90.dp.toPx() }

    LaunchedEffect(Unit) {
        // Without a token, access stays null, so the start button stays disabled and only the
        // login notice shows.
        val token = Graph.auth.validAccessToken() ?: run { notice.value = "请先登录"; return@LaunchedEffect }
        // A disabled account and a failed request both end in a notice; a failure with no message
        // shows the generic text.
        runCatching { InterpreterService.access(token) }
            .onSuccess { access.value = it; if (!it.enabled) notice.value = "对话翻译暂未开通" }
            .onFailure { notice.value = it.message ?: "加载失败" }
    }
    DisposableEffect(Unit) {
        // Installed once when the screen enters composition; the two async callbacks each launch a
        // coroutine on the screen scope.
        client.onTurnDone = { idx -> scope.launch { beginTurnAppend(client, idx, sessionIdState) } }
        client.onPtOriginal = { idx, pt -> scope.launch { annotateBeginTurn(idx, pt, client, sessionIdState) } }
        // Turn index 0 is stored as 1.wav, since the store rejects seq 0; audio that arrives
        // before a session id exists is dropped.
        client.onTurnAudio = { idx, pcm, rate, ch ->
            sessionIdState.value?.let { InterpAudioStore.put(context, it, idx + 1, pcm, rate, ch) }
        }
        InterpreterScreenDisposable(replayer, client, scope, sessionIdState)
    }

    // Needs access loaded and enabled; otherwise the call does nothing.
    fun startSession() {
        val a = access.value ?: return
        if (!a.enabled) return
        notice.value = null
        scope.launch {
            val token = Graph.auth.validAccessToken() ?: return@launch
            runCatching {
                // The mode comes from access.fullModel, and the previous session id is sent, or 0
                // when there is none.
                InterpreterService.sessionStart(scene.value.key, if (a.fullModel) "full" else "mini", sessionIdState.value ?: 0, token)
            }.onSuccess { r ->
                sessionIdState.value = r.sessionId
                client.promptZh2pt = r.promptZhPt
                client.promptPt2zh = r.promptPtZh
                client.start(r.token, r.model)
                // Started only after the client, and only on success; a failure shows its message
                // instead.
                InterpreterForegroundService.start(context)
            }.onFailure { notice.value = it.message ?: "开始失败" }
        }
    }
    // A permission grant leads straight to startSession; a refusal shows the microphone notice.
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startSession() else notice.value = "需要麦克风权限才能对话翻译"
    }

    Column(Modifier.fillMaxSize().background(InterpBg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(34.dp).clickable { onBack() }.padding(6.dp))
            Text("对话翻译", fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.weight(1f).padding(start = 6.dp))
            Icon(Icons.AutoMirrored.Filled.Chat, "翻译聊天", Modifier.size(34.dp).clickable { onOpenTChat() }.padding(6.dp))
            Icon(Icons.Filled.History, "翻译记录", Modifier.size(34.dp).clickable { onOpenHistory() }.padding(6.dp))
        }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips are locked while the phase is LIVE, so the scene cannot change mid-session.
            InterpreterService.Scene.entries.forEach { s ->
                Text(
                    s.title, fontSize = 13.sp,
                    color = if (scene.value == s) Color.White else Color.DarkGray,
                    modifier = Modifier.background(if (scene.value == s) InterpBlue else Color.White, RoundedCornerShape(14.dp))
                        .clickable(enabled = client.phase != InterpreterClient.Phase.LIVE) { scene.value = s }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
        (client.errorText ?: notice.value)?.let { Text(it, color = Color(0xFFCF1322), fontSize = 13.sp, modifier = Modifier.padding(12.dp)) }
        // Each pass of the endless loop calls clearFocusOnTap with the focus manager, covering
        // pointer events anywhere on the list.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().pointerInput(Unit) { awaitPointerEventScope { while (true) clearFocusOnTap(focusManager) } },
            contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Row i is turn i; its stored clip is seq i + 1, matching the audio callback above.
            items(client.turns.size) { i ->
                val t = client.turns[i]
                // The stored-clip callback exists only with a session id and a saved WAV, read
                // here during composition; both other callbacks go to replayer.replay.
                InterpTurnBubble(
                    dir = t.direction, original = t.original, translated = t.translated, ann = t.annotation,
                    isSelected = selected.value == i,
                    onSelect = { selected.value = if (selected.value == i) null else i },
                    onPlayReplayBlob = sessionIdState.value?.let { sid -> InterpAudioStore.get(context, sid, i + 1)?.let { bytes -> { replayer.playBytes(context, "interp-$sid-$i", bytes) } } },
                    onPlayReplay = { text, lang -> replayer.replay(context, text, lang) },
                    onPlayOriginal = { text, lang -> replayer.replay(context, text, lang) },
                )
            }
        }
        // The bottom area follows the client phase: controls when LIVE, a label while CONNECTING,
        // otherwise the start button.
        when (client.phase) {
            InterpreterClient.Phase.LIVE -> {
                // The bar shows the mic level only while the user is speaking.
                if (client.userSpeaking) LinearProgressIndicator(progress = { client.micLevel }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp))
                if (cancelArmed.value) Text("松开取消", color = Color(0xFFCF1322), fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(input.value, { input.value = it }, Modifier.weight(1f), placeholder = { Text("输入中文，翻成葡语") }, singleLine = true)
                    // The field is cleared right after sending, whatever it held.
                    TextButton(onClick = { client.sendText(input.value); input.value = "" }) { Text("翻译") }
                    // A recalled Chinese turn's text goes back into the field; null leaves the
                    // field as it is.
                    TextButton(onClick = { client.recallLastZhTurn()?.let { input.value = it } }) { Text("撤回") }
                }
                Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Two hold-to-talk buttons, one per direction. The pointer input is keyed on
                    // the direction, and a button turns blue while speakingDirection matches it.
                    listOf(InterpreterClient.Direction.ZH2PT to "按住说中文", InterpreterClient.Direction.PT2ZH to "Segure p/ falar").forEach { (dir, label) ->
                        Box(
                            Modifier.weight(1f).height(64.dp)
                                .background(if (client.speakingDirection == dir) InterpBlue else Color.White, CircleShape)
                                .pointerInput(dir) { awaitPointerEventScope { while (true) awaitHoldGesture(client, haptic, { cancelArmed.value = it }, cancelPx, dir) } },
                            contentAlignment = Alignment.Center,
                        ) { Text(label, color = if (client.speakingDirection == dir) Color.White else Color.DarkGray) }
                    }
                }
            }
            InterpreterClient.Phase.CONNECTING -> Text("连接中…", color = Color.Gray, modifier = Modifier.padding(24.dp).align(Alignment.CenterHorizontally))
            else -> Button(
                onClick = { mic.launch(Manifest.permission.RECORD_AUDIO) },
                enabled = access.value?.enabled == true,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            ) { Text("开始对话翻译") }
        }
    }
}

/** 给一轮葡语原话取语境标注（语气、潜台词、建议回复），挂到该轮并存到服务端。 */
suspend fun interpreterScreenAnnotate(client: InterpreterClient, sessionIdState: MutableState<Int?>, idx: Int, pt: String) {
    // Returns without annotating when there is no session or no token.
    val sid = sessionIdState.value ?: return
    val token = Graph.auth.validAccessToken() ?: return
    // The turns before this one, as (who, text) with the speaker's own words.
    val history = client.turns.take(idx).takeLast(6).map { t ->
        (if (t.direction == InterpreterClient.Direction.PT2ZH) "pt" else "zh") to t.original
    }
    // For idx 10, history is turns 4 to 9. A failed request returns quietly and leaves the turn
    // unannotated.
    val r = runCatching { InterpreterService.annotate(sid, pt, history, token) }.getOrNull() ?: return
    // The annotation is set on the turn even when it is not flagged; the bubble then shows nothing
    // for it.
    client.setAnnotation(idx, InterpreterClient.Annotation(r.flag, r.tone, r.sub, r.replies))
    // Only flagged annotations are saved, under seq idx + 1; an exception here is not caught and
    // reaches the caller.
    if (r.flag) InterpreterService.turnAnn(sid, idx + 1, r.flag, r.tone, r.sub, r.replies, token)
}

/**
 * 离开页面：停播放、断开连接，把全文交给服务端结束会话，停前台服务。
 * The screen's scope is already cancelled when this runs, so the upload runs NonCancellable.
 */
fun interpreterScreenEndSession(replayer: InterpReplayer, client: InterpreterClient, scope: CoroutineScope, sessionIdState: MutableState<Int?>) {
    // Playback, the connection and the foreground service stop synchronously before the upload
    // starts.
    replayer.stop()
    client.stop()
    InterpreterForegroundService.stop(Graph.appContext)
    // Without a session, nothing is uploaded.
    val sid = sessionIdState.value ?: return
    // toList copies the turns now, so the upload sends the list as it was at leave time.
    val turns = client.turns.toList()
    scope.launch(NonCancellable) {
        val token = Graph.auth.validAccessToken() ?: return@launch
        InterpreterService.sessionEnd(sid, turns, token)
    }
}
