/*
 * Runs the live voice review screen for one course group. A launched effect calls startWith, which
 * asks the server to start and then moves a string phase through starting, locked, resume,
 * connecting, live or error; the screen draws one branch for each phase. The resume prompt
 * re-enters startWith through resumeSession or restartSession, which differ only in the id and
 * flag they pass. During a live call, holding the mic brackets speaking on the client, typed text
 * goes through sendText, and hang-up saves the transcript, duration and evaluation through hangUp
 * before it disconnects and closes. realtimeStartedAt, hangUpRunning and hangUpError are
 * file-level, so every screen instance shares them.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.common.CompactInputField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.foundation.layout.RowScope

/** When the live call began, for the duration sent with the transcript (0 before it connects). */
private var realtimeStartedAt = 0L

/** Set while a hang-up save is running, so a second tap does not save again. */
private var hangUpRunning = false

/** Shown on the live call when saving at hang-up did not succeed. */
private val hangUpError = mutableStateOf<String?>(null)

/**
 * 开始（或续接/重开）小组 AI 复习：未解锁时进入 locked；有可续接的会话时先问用户；
 * 否则用服务端给的临时 token 连上实时语音。
 */
internal suspend fun CoroutineScope.startWith(
    phase: MutableState<String>,
    courseId: Int,
    groupKey: String,
    lockMessage: MutableState<String?>,
    itemsDone: MutableIntState,
    itemsTotal: MutableIntState,
    resumableSessionId: MutableIntState,
    sessionId: MutableIntState,
    errorText: MutableState<String?>,
    client: LearnRealtimeClient,
    resumeId: Int?,
    forceNew: Boolean,
) {
    // Clears both error texts first, because hangUpError is file-level and could still hold a save
    // failure from an earlier call.
    phase.value = "starting"
    errorText.value = null
    hangUpError.value = null
    // Any throw, such as a missing login token or a failed request, lands in getOrElse, which
    // shows the message and returns from startWith.
    val r = runCatching {
        val token = Graph.auth.validAccessToken() ?: throw LearnService.LearnError("请先登录")
        LearnService.groupTutorStart(courseId, groupKey, forceNew, resumeId, token)
    }.getOrElse {
        errorText.value = it.message ?: "开语音失败"
        phase.value = "error"
        return
    }
    // The counts are stored before the lock check so that the locked branch can show progress, for
    // example "已完成 3/5".
    itemsDone.intValue = r.itemsDone
    itemsTotal.intValue = r.itemsTotal
    // A locked group stops here, so no session id is stored and no connection is tried.
    if (!r.unlocked) {
        lockMessage.value = r.message ?: "完成这组全部小节后解锁"
        phase.value = "locked"
        return
    }
    // Only a plain start asks about an unfinished session; resume and restart go straight on.
    if (resumeId == null && !forceNew && r.resumableSessionId != null) {
        // The id is kept in state so that resumeSession can read it back when the user chooses to
        // continue.
        resumableSessionId.intValue = r.resumableSessionId
        phase.value = "resume"
        return
    }
    // This is stored before the token check, and hangUp later saves only when this id is above 0.
    sessionId.intValue = r.sessionId
    // A start that unlocked the group but returned no realtime token ends in the error phase,
    // showing the server's message when it has one.
    val ephemeral = r.token ?: run {
        errorText.value = r.message ?: "开语音失败"
        phase.value = "error"
        return
    }
    // This phase changes the spinner text to the connecting message while connect suspends.
    phase.value = "connecting"
    runCatching { client.connect(ephemeral) }
        .onSuccess {
            // The clock starts only after connect returns, so the connection time is left out of
            // the saved duration.
            realtimeStartedAt = System.currentTimeMillis()
            phase.value = "live"
        }
        .onFailure {
            // Disconnecting on failure leaves the client closed before the error screen offers
            // only a way back.
            client.disconnect()
            errorText.value = it.message ?: "连接失败"
            phase.value = "error"
        }
}

/** 挂断：保存对话记录与评价（final 表示完整结束），断开连接后关闭页面。 */
internal fun hangUp(
    client: LearnRealtimeClient,
    scope: CoroutineScope,
    onClose: () -> Unit,
    sessionId: MutableIntState,
    final: Boolean,
) {
    // The flag is file-level, so while one save is running, a tap on any instance of this screen
    // returns here and does nothing.
    if (hangUpRunning) return
    hangUpRunning = true
    hangUpError.value = null
    // The transcript is copied and the evaluation is read before launching, so the save sends what
    // existed at the moment of the tap.
    val turns = client.transcript.toList()
    val evaluation = client.completedEvaluation
    // This uses integer division and truncates; for example, a start at 1,000,000 ms and a tap at
    // 1,125,400 ms give 125 seconds. A call that never connected sends 0.
    val durationSec = if (realtimeStartedAt > 0) ((System.currentTimeMillis() - realtimeStartedAt) / 1000L).toInt() else 0
    // The work runs in the scope passed in, which is the screen's remembered scope, so it is
    // cancelled if the screen leaves composition.
    scope.launch {
        try {
            // Nothing is saved for a call that never got a session.
            if (sessionId.intValue > 0) runCatching {
                val token = Graph.auth.validAccessToken() ?: throw LearnService.LearnError("请先登录")
                LearnService.tutorRealtimeEnd(sessionId.intValue, turns, final, durationSec, evaluation?.first, evaluation?.second, token)
            }.onFailure {
                // The call still ends; the screen stays so another tap can save again.
                client.disconnect()
                hangUpError.value = it.message ?: "保存失败"
                return@launch
            }
            // On success, or when there was no session to save, the connection closes and then
            // onClose leaves the screen.
            client.disconnect()
            onClose()
        } finally {
            // The finally block clears the flag after success, after failure and after
            // cancellation, so a later tap can try again.
            hangUpRunning = false
        }
    }
}

/**
 * AI 一对一学习复习（实时语音）。按住说话，松手由小老师回应；也可以打字追问。
 */
@Composable
fun LearnRealtimeScreen(courseId: Int, groupKey: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One client is kept for the life of this composition, and every branch and callback below
    // reads the same instance.
    val client = remember { LearnRealtimeClient(context) }
    // The Unit key means the disposer is made once, and leaving the screen any way other than
    // hang-up disconnects the call without saving the transcript.
    DisposableEffect(Unit) { ClientDisposer(client) }
    // The phase starts at "starting" so that the spinner shows before the launched effect has run.
    val phase = remember { mutableStateOf("starting") }
    val lockMessage = remember { mutableStateOf<String?>(null) }
    val itemsDone = remember { mutableIntStateOf(0) }
    val itemsTotal = remember { mutableIntStateOf(0) }
    val resumableSessionId = remember { mutableIntStateOf(0) }
    val sessionId = remember { mutableIntStateOf(0) }
    val errorText = remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf("") }

    // Changing either key cancels the running start and runs the default start again for the new
    // group.
    LaunchedEffect(courseId, groupKey) {
        startSession(phase, courseId, groupKey, lockMessage, itemsDone, itemsTotal, resumableSessionId, sessionId, errorText, client)
    }

    // The empty onDismissRequest means a tap outside does nothing, so the user has to choose
    // continue or restart.
    if (phase.value == "resume") {
        // Both buttons re-enter startWith, which first sets the phase to "starting", and that
        // removes this dialog.
        AlertDialog(
            onDismissRequest = {},
            title = realtimeResumeDialogTitle,
            text = realtimeResumeDialogText,
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { resumeSession(resumableSessionId, phase, courseId, groupKey, lockMessage, itemsDone, itemsTotal, sessionId, errorText, client) }
                }, content = realtimeContinueButtonContent)
            },
            dismissButton = {
                TextButton(onClick = {
                    scope.launch { restartSession(phase, courseId, groupKey, lockMessage, itemsDone, itemsTotal, resumableSessionId, sessionId, errorText, client) }
                }, content = realtimeRestartButtonContent)
            },
        )
    }

    // The dark background is the surface that the white, partly transparent texts and back buttons
    // rely on.
    Column(
        Modifier.fillMaxSize().background(Color(0xFF15161C)).statusBarsPadding().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("AI 一对一学习复习", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        // The phases "starting", "connecting" and "resume" all fall through to the else branch
        // with its spinner.
        when (phase.value) {
            "locked" -> {
                Text(lockMessage.value ?: "", color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text("已完成 ${itemsDone.intValue}/${itemsTotal.intValue}", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
                Spacer(Modifier.height(24.dp))
                TextButton(onClick = onBack, content = realtimeBackButtonContent)
            }
            "error" -> {
                Text(errorText.value ?: "开语音失败", color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(24.dp))
                TextButton(onClick = onBack, content = realtimeBackButtonContent)
            }
            "live" -> {
                // weight(1f) takes the free height, which keeps the input row and call buttons at
                // the bottom.
                Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(if (client.aiSpeaking) "小老师正在说…" else "小老师", color = LearnColor.accent, fontSize = 13.sp)
                    Text(client.teacherCaption, color = Color.White, fontSize = 17.sp)
                    if (client.studentCaption.isNotEmpty()) Text("我：${client.studentCaption}", color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
                    // The evaluation is a pair read as summary and rating, the same two values
                    // that hangUp sends as first and second.
                    client.completedEvaluation?.let { (summary, rating) ->
                        Text("本次评价：$rating", color = LearnColor.good, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(summary, color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                    }
                    client.errorText?.let { Text(it, color = LearnColor.brand, fontSize = 13.sp) }
                    // By the time this text shows, a failed save has already disconnected the
                    // call, so a tap on hang-up only retries the save.
                    hangUpError.value?.let { Text(it, color = LearnColor.brand, fontSize = 13.sp) }
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    CompactInputField(draft, { draft = it }, "打字追问", Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    // The text is trimmed before sending; blank input is ignored and the draft is
                    // kept.
                    TextButton(onClick = {
                        val t = draft.trim()
                        if (t.isNotEmpty()) { client.sendText(t); draft = "" }
                    }) { Text("发送", color = Color.White) }
                }
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                    // Each branch launches a coroutine that only calls hangUp, which launches
                    // again in the same scope, and repeated taps are dropped by hangUpRunning.
                    IconButton(
                        onClick = {
                            // A call that reached the closing words or an evaluation counts as complete.
                            if (client.completedEvaluation != null || client.suspectedClosing) scope.launch { hangUpFinal(client, scope, onBack, sessionId) }
                            else scope.launch { hangUpNotFinal(client, scope, onBack, sessionId) }
                        },
                        modifier = Modifier.size(56.dp).clip(CircleShape).background(LearnColor.brand),
                    ) { Icon(Icons.Filled.CallEnd, "挂断", tint = Color.White) }
                    Box(
                        Modifier.size(76.dp).clip(CircleShape).background(Color.White)
                            .pointerInput(Unit) {
                                // pointerInput(Unit) keeps one detector across recompositions,
                                // which works because it only captures the remembered client.
                                detectTapGestures(onPress = { offset -> holdPress({ client.beginSpeaking() }, { client.endSpeaking() }, offset) })
                            },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.Mic, "按住说话", tint = LearnColor.brand, modifier = Modifier.size(30.dp)) }
                }
                Text("按住说话，松开发送", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            }
            else -> {
                CircularProgressIndicator(color = Color.White)
                Spacer(Modifier.height(12.dp))
                // The else branch also covers "resume", which shows the preparing text under the
                // dialog.
                Text(if (phase.value == "connecting") "正在连接小老师…" else "准备中…", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                Spacer(Modifier.height(24.dp))
                TextButton(onClick = onBack, content = realtimeBackButtonContent)
            }
        }
    }
}

// Starts a session without a session id to resume and without forcing a fresh one.
internal suspend fun CoroutineScope.startSession(
    phase: MutableState<String>,
    courseId: Int,
    groupKey: String,
    lockMessage: MutableState<String?>,
    itemsDone: MutableIntState,
    itemsTotal: MutableIntState,
    resumableSessionId: MutableIntState,
    sessionId: MutableIntState,
    errorText: MutableState<String?>,
    client: LearnRealtimeClient,
) {
    // Passes a null id, unlike resumeSession, and false as the last argument, unlike
    // restartSession. The other arguments match both.
    startWith(
        phase,
        courseId,
        groupKey,
        lockMessage,
        itemsDone,
        itemsTotal,
        resumableSessionId,
        sessionId,
        errorText,
        client,
        null,
        false,
    )
}

// Resumes the session whose id is held in resumableSessionId.
internal suspend fun CoroutineScope.resumeSession(
    resumableSessionId: MutableIntState,
    phase: MutableState<String>,
    courseId: Int,
    groupKey: String,
    lockMessage: MutableState<String?>,
    itemsDone: MutableIntState,
    itemsTotal: MutableIntState,
    sessionId: MutableIntState,
    errorText: MutableState<String?>,
    client: LearnRealtimeClient,
) {
    // The current value of resumableSessionId is read once here and passed as the id to resume,
    // alongside the state itself. The last flag stays false.
    startWith(
        phase,
        courseId,
        groupKey,
        lockMessage,
        itemsDone,
        itemsTotal,
        resumableSessionId,
        sessionId,
        errorText,
        client,
        resumableSessionId.intValue,
        false,
    )
}

// Starts a fresh session instead of resuming one.
internal suspend fun CoroutineScope.restartSession(
    phase: MutableState<String>,
    courseId: Int,
    groupKey: String,
    lockMessage: MutableState<String?>,
    itemsDone: MutableIntState,
    itemsTotal: MutableIntState,
    resumableSessionId: MutableIntState,
    sessionId: MutableIntState,
    errorText: MutableState<String?>,
    client: LearnRealtimeClient,
) {
    // Passes a null id and true as the last argument. startSession and resumeSession both pass
    // false there, so only this path sets it.
    startWith(
        phase,
        courseId,
        groupKey,
        lockMessage,
        itemsDone,
        itemsTotal,
        resumableSessionId,
        sessionId,
        errorText,
        client,
        null,
        true,
    )
}

/**
 * The hang-up button calls this when an evaluation exists or suspectedClosing is set.
 */
internal suspend fun CoroutineScope.hangUpFinal(
    client: LearnRealtimeClient,
    scope: CoroutineScope,
    onClose: () -> Unit,
    sessionId: MutableIntState,
) {
    // Differs from hangUpNotFinal only in passing true as hangUp's last argument.
    hangUp(client, scope, onClose, sessionId, true)
}

/**
 * In every other case the hang-up button calls this, so the save goes out marked as not final.
 */
internal suspend fun CoroutineScope.hangUpNotFinal(
    client: LearnRealtimeClient,
    scope: CoroutineScope,
    onClose: () -> Unit,
    sessionId: MutableIntState,
) {
    // Differs from hangUpFinal only in passing false as hangUp's last argument.
    hangUp(client, scope, onClose, sessionId, false)
}

/**
 * Compose calls dispose when the effect leaves composition or its keys change.
 */
class ClientDisposer(private val client: LearnRealtimeClient) : DisposableEffectResult {
    /**
     * This also runs after a hang-up that has already disconnected, so disconnect can be called
     * twice for the same client.
     */
    override fun dispose() {
        client.disconnect()
    }
}

// Calls onStart on press and onEnd once the press is released or cancelled.
internal suspend fun PressGestureScope.holdPress(
    onStart: () -> Unit,
    onEnd: () -> Unit,
    offset: Offset,
) {
    // onStart runs at press-down, before anything is known about release.
    onStart()
    // The Boolean result is ignored, so onEnd runs after both a release and a cancelled press.
    tryAwaitRelease()
    // onEnd runs after any outcome of the press, so every beginSpeaking is followed by an
    // endSpeaking.
    onEnd()
}

/**
 * The RowScope receiver matches a button's content slot, so these values can be passed directly as
 * button content and stay one shared instance.
 */
internal val realtimeContinueButtonContent: @Composable RowScope.() -> Unit = { Text("继续上次") }

/**
 * This is the dismiss button of the resume dialog, and it leads to restartSession.
 */
internal val realtimeRestartButtonContent: @Composable RowScope.() -> Unit = { Text("重新开始") }

/**
 * White at 0.8 alpha only reads on a dark surface behind the button.
 */
internal val realtimeBackButtonContent: @Composable RowScope.() -> Unit = { Text("返回", color = Color.White.copy(alpha = 0.8f)) }

/**
 * This body text of the resume dialog needs no RowScope, because the dialog slot is a plain
 * composable.
 */
internal val realtimeResumeDialogText: @Composable () -> Unit = { Text("上次的AI一对一复习没聊完,要接着上次继续,还是重新开始?") }

/**
 * This is the resume dialog's title slot, shared in the same way as the button contents.
 */
internal val realtimeResumeDialogTitle: @Composable () -> Unit = { Text("继续上次的复习？") }
