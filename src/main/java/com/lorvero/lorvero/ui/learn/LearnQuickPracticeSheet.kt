/*
 * A bottom practice sheet that steps through a list of items, plays each item's demo audio, and
 * records the user's spoken attempt while a button is held, then sends it for scoring when the
 * button is released. The composable owns every piece of state: index, sheet height, scoring flag,
 * cancel zone, error tip and score result. It passes these to two pointer handlers and to doScore,
 * which write them back so recomposition shows the change. A press runs in a fixed order: login
 * check, scoring check, permission check, stop playback, start recording, track the finger, then
 * cancel or score. When the sheet leaves composition, playback is stopped and any recording is
 * discarded.
 */
package com.lorvero.lorvero.ui.learn

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.core.content.ContextCompat
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.DisposableEffectResult

/**
 * Returns the permission state at the moment of the press. When it is missing the request is
 * launched, and the user presses again after granting.
 */
internal fun Context.ensurePermission(launcher: ManagedActivityResultLauncher<String, Boolean>): Boolean {
    // The check is made at call time only. The launcher's callback is empty, so the answer from
    // the dialog is never read here, and this press reports false even if the user then grants.
    val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    // The dialog is launched only when permission is missing, so a granted press goes straight on
    // to recording.
    if (!granted) launcher.launch(Manifest.permission.RECORD_AUDIO)
    return granted
}

/**
 * Stops the recording and sends it for scoring. A null from `recorder.stop()` is too short and
 * nothing is sent; without a token onNeedLogin runs.
 */
internal fun doScore(
    recorder: LearnRecorder,
    scope: CoroutineScope,
    errorTip: MutableState<String>,
    scoring: MutableState<Boolean>,
    item: LearnItem,
    scoreResult: MutableState<LearnScoreResp?>,
    onNeedLogin: () -> Unit,
) {
    val audio = recorder.stop()
    // This branch returns before the scoring flag is set, so the button never shows the spinner
    // for a rejected clip.
    if (audio == null) {
        errorTip.value = "说得太短了，再试一次"
        return
    }
    // The flag is set before the coroutine starts. From this moment the button shows the spinner,
    // and the gesture handler swallows new presses.
    errorTip.value = ""
    scoring.value = true
    scope.launch {
        runCatching {
            // Returning null from the runCatching block makes onSuccess skip its write, so a
            // missing token leaves the shown score unchanged and sets no error tip.
            val token = Graph.auth.validAccessToken() ?: run { onNeedLogin(); return@runCatching null }
            LearnService.score(item.id, audio, "wav", token)
        }.onSuccess { if (it != null) scoreResult.value = it }
            .onFailure { e -> errorTip.value = e.message ?: "打分失败，请重试" }
        // This runs after both the success and the failure path because runCatching absorbs the
        // exception, so the button returns to idle either way.
        scoring.value = false
    }
}

/**
 * 快练面板：在一组条目上逐条听、跟读、评分（不计小节进度）。
 *
 * [spell] 字母课：标题下再显示字母读法；[showQa] 显示 AI 解惑按钮；[noAudio] 打开条目时不自动播放示范；
 * [headlineLines] 标题最多几行（场景句 2 行）。
 */
@Composable
fun LearnQuickPracticeSheet(
    items: List<LearnItem>,
    startIndex: Int,
    threshold: Int,
    headline: (Int, LearnItem) -> String,
    spell: Boolean,
    showQa: Boolean,
    noAudio: Boolean,
    headlineLines: Int,
    onClose: () -> Unit,
    onNeedLogin: () -> Unit,
) {
    // Returning before any state is created also keeps the clamp below valid. With an empty list,
    // coerceIn(0, -1) would throw.
    if (items.isEmpty()) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without a key, so one player and one recorder serve every item in the list.
    val player = remember { LearnPlayer() }
    val recorder = remember { LearnRecorder() }
    // The Unit key means disposal happens only when the sheet leaves composition, not when the
    // item changes.
    DisposableEffect(Unit) { onDispose { PlayerRecorderDisposable(player, recorder).dispose() } }
    // The start index is clamped into range and read only once. With 5 items, 7 becomes 4 and -1
    // becomes 0, and later changes to startIndex are ignored.
    val index = remember { mutableIntStateOf(startIndex.coerceIn(0, items.size - 1)) }
    val item = items[index.intValue]
    // The sheet fills 82% of the screen height at first. The drag handler switches this value
    // between 0.82 and 0.95.
    val heightFrac = remember { mutableFloatStateOf(0.82f) }
    // Not keyed by item, so a score still running for the previous item keeps the spinner on after
    // the user moves to another.
    val scoring = remember { mutableStateOf(false) }
    val cancelZone = remember { mutableStateOf(false) }
    val errorTip = remember(item.id) { mutableStateOf("") }
    // Keyed by item.id, so each item gets a fresh state object. A late result for an earlier item
    // is written to that item's old object and never appears on the new one.
    val scoreResult = remember(item.id) { mutableStateOf<LearnScoreResp?>(null) }
    val showComments = remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // One handler per item: a new instance would restart the gesture on every recomposition.
    val gestureHandler = remember(item.id) {
        AwaitEachGestureHandler(onNeedLogin, player, recorder, scoring, context, launcher, cancelZone, scope, errorTip, item, scoreResult)
    }
    // Remembered once and paired with a Unit key below, so drag detection is never restarted by
    // recomposition or by a change of item.
    val dragHandler = remember { HeightFracDragHandler(heightFrac) }

    // A new item clears the last score and, unless noAudio, plays its demo once.
    LaunchedEffect(item.id) {
        scoreResult.value = null
        errorTip.value = ""
        // An item without an audio URL plays nothing. The player receives the composition scope to
        // run in.
        if (!noAudio) item.audioUrl?.let { player.play(it, scope) }
    }

    Box(Modifier.fillMaxSize()) {
        // A full-screen scrim behind the sheet; tapping it closes the sheet, with no ripple
        // because indication is null.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose),
        )
        // The empty clickable absorbs taps on the sheet so they do not fall through to the scrim
        // and close it.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(heightFrac.floatValue)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)).background(Color.White)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        ) {
            // 拖动条：上滑展开，下滑收回
            Box(
                Modifier.fillMaxWidth().height(22.dp).pointerInput(Unit, dragHandler),
                contentAlignment = Alignment.Center,
            ) { Box(Modifier.width(36.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFFDDDDDD))) }
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "关闭", tint = Color(0xFF8A8A8A)) }
                // Shows a one-based position: index 0 of 5 items reads "1/5".
                Text("${index.intValue + 1}/${items.size}", fontSize = 13.sp, color = Color(0xFF999999), modifier = Modifier.weight(1f))
                LearnFavButton(item.id, onNeedLogin)
                IconButton(onClick = { showComments.value = true }) {
                    Icon(Icons.Filled.ChatBubbleOutline, "讨论", tint = Color(0xFF8A8A8A))
                }
            }
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(12.dp))
                // The caller's headline lambda receives both the index and the item, so the title
                // can depend on position.
                LearnHeadlineText(headline(index.intValue, item), item.syllables, headlineLines)
                if (spell) Text(item.promptPt, fontSize = 16.sp, color = LearnColor.brand)
                if (!item.ipa.isNullOrEmpty()) Text("/${item.ipa}/", fontSize = 15.sp, color = LearnColor.brand)
                if (item.glossZh.isNotEmpty()) Text(item.glossZh, fontSize = 15.sp, color = Color(0xFF999999))
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        Modifier.clip(RoundedCornerShape(50)).background(LearnColor.brand.copy(alpha = 0.09f))
                            .clickable { item.audioUrl?.let { player.play(it, scope) } }
                            .padding(horizontal = 18.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null, tint = LearnColor.brand, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(7.dp))
                        Text("听示范", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = LearnColor.brand)
                    }
                    // The slow button appears only when a URL exists and replays the demo at rate
                    // 0.6. The normal listen button is always shown but does nothing without a
                    // URL.
                    if (!item.audioUrl.isNullOrEmpty()) LearnSlowPlayButton(onClick = { item.audioUrl?.let { player.play(it, scope, 0.6f) } })
                }
                if (!item.tipZh.isNullOrEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Text(item.tipZh, fontSize = 13.sp, color = Color(0xFF666666))
                }
                scoreResult.value?.let { r ->
                    val passed = r.score >= threshold
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "${r.score} 分", fontSize = 22.sp, fontWeight = FontWeight.Black,
                        color = if (passed) LearnColor.good else LearnColor.brand,
                    )
                    Text(if (passed) "发音过关" else "再试一次", fontSize = 13.sp, color = if (passed) LearnColor.good else LearnColor.brand)
                    if (r.feedback.isNotEmpty()) Text(r.feedback, fontSize = 13.sp, color = Color(0xFF333333))
                }
                if (errorTip.value.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(errorTip.value, fontSize = 12.sp, color = LearnColor.brand)
                }
            }
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 22.dp)) {
                if (recorder.isRecording) {
                    Text(
                        if (cancelZone.value) "松开取消" else "松开发送 · 上滑取消",
                        fontSize = 12.sp, color = if (cancelZone.value) LearnColor.brand else Color(0xFF999999),
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    )
                    Spacer(Modifier.height(6.dp))
                }
                Box(
                    Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(16.dp))
                        .background(if (scoring.value) Color(0xFFC4C4C4) else if (cancelZone.value) Color(0xFF999999) else LearnColor.brand)
                        .pointerInput(item.id, gestureHandler),
                    contentAlignment = Alignment.Center,
                ) {
                    // The scoring branch is checked first, so the spinner wins over the waveform
                    // and the idle label.
                    when {
                        scoring.value -> Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("正在评分…", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color.White)
                        }
                        recorder.isRecording -> LearnWaveform(level = recorder.level)
                        else -> Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Mic, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("按住跟读", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.White)
                        }
                    }
                }
                // The navigation row appears only for lists of two or more. The enabled flags keep
                // the index between 0 and size minus 1.
                if (items.size > 1) {
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Changing the index changes item.id, which brings in fresh per-item
                        // state, a new gesture handler and a new run of the demo effect.
                        LearnSoftButton("上一个", Modifier.weight(1f), height = 44.dp, enabled = index.intValue > 0) { index.intValue-- }
                        LearnSoftButton("下一个", Modifier.weight(1f), height = 44.dp, enabled = index.intValue < items.size - 1) { index.intValue++ }
                    }
                }
            }
        }
        // Drawn last inside the Box, so the floating button sits above both the scrim and the
        // sheet.
        if (showQa) LearnQaFloatingButton(item, onNeedLogin)
    }
    // Drawn outside the Box, after it, so the comment sheet covers the whole practice sheet.
    if (showComments.value) LearnCommentSheet(item.id, { showComments.value = false }, onNeedLogin)
}

/** 按住录音；抬手评分；上滑取消。未登录时松手后提示登录。 */
class AwaitEachGestureHandler(
    private val onNeedLogin: () -> Unit,
    private val player: LearnPlayer,
    private val recorder: LearnRecorder,
    private val scoring: MutableState<Boolean>,
    private val context: Context,
    private val recordPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val cancelZone: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val errorTip: MutableState<String>,
    private val item: LearnItem,
    private val scoreResult: MutableState<LearnScoreResp?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture runs this block once per gesture and waits for every pointer to lift
        // before starting the next one.
        awaitEachGesture {
            val down = awaitPointerEvent()
            // Only the first pointer of the press is tracked. An event with no changes ends the
            // gesture with nothing started.
            val pointer = down.changes.firstOrNull() ?: return@awaitEachGesture
            // Login is checked at the moment of the press. The token is checked again later,
            // inside doScore, when the score is sent.
            if (Graph.auth.user.value == null) {
                // Drains events until this pointer lifts, so the login prompt appears only after
                // release.
                while (awaitPointerEvent().changes.any { it.id == pointer.id && it.pressed }) {}
                onNeedLogin()
                return@awaitEachGesture
            }
            // A press during an ongoing score is swallowed without recording.
            if (scoring.value) {
                while (awaitPointerEvent().changes.any { it.id == pointer.id && it.pressed }) {}
                return@awaitEachGesture
            }
            // When permission is missing, the press is drained with no recording. The user presses
            // again once access has been granted.
            if (!context.ensurePermission(recordPermission)) {
                while (awaitPointerEvent().changes.any { it.id == pointer.id && it.pressed }) {}
                return@awaitEachGesture
            }
            // Playback is stopped before recording starts.
            player.stop()
            // If the recorder fails to start, the press is drained with no tip and no score.
            if (!recorder.start()) {
                while (awaitPointerEvent().changes.any { it.id == pointer.id && it.pressed }) {}
                return@awaitEachGesture
            }
            // Cleared at the start so a stale flag from an earlier gesture cannot cancel this
            // recording.
            cancelZone.value = false
            // The offset is measured from where the finger went down. Pressing at y=800 and moving
            // to y=620 gives dy of -180, which enters the cancel zone; moving back to y=700 gives
            // -100, which leaves it.
            val startY = pointer.position.y
            while (true) {
                val ev = awaitPointerEvent()
                // A missing pointer counts as a release.
                val c = ev.changes.firstOrNull { it.id == pointer.id } ?: break
                if (!c.pressed) break
                val dy = c.position.y - startY
                // Negative dy is upward; beyond 150 px above the start enters the cancel zone, and
                // sliding back leaves it.
                cancelZone.value = dy < -150f
                // Each move is consumed so that other handlers do not also act on this press.
                c.consume()
            }
            // Read before resetting so the indicator clears on both cancel and score.
            val shouldCancel = cancelZone.value
            cancelZone.value = false
            if (shouldCancel) {
                // A cancelled take is discarded and never sent, and any earlier score stays on
                // screen.
                recorder.cancel()
                return@awaitEachGesture
            }
            // Releasing outside the cancel zone stops the recorder and starts scoring in the
            // composition's scope, using this handler's own item and per-item state.
            doScore(
                recorder,
                coroutineScope,
                errorTip,
                scoring,
                item,
                scoreResult,
                onNeedLogin,
            )
        }
    }
}

/** 上滑将面板展开到 0.95；已展开时下滑收回到 0.82。 */
class HeightFracDragHandler(
    private val heightFrac: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // dragAmount is the per-event delta; moves of 8 or less either way are ignored as jitter.
        detectVerticalDragGestures { change, dragAmount ->
            if (dragAmount < -8) {
                // Any single upward step larger than 8 px expands the sheet. A step of -12 sets
                // the height to 0.95.
                heightFrac.floatValue = 0.95f
            } else if (dragAmount > 8 && heightFrac.floatValue > 0.9f) {
                // A downward step collapses the sheet only while it is expanded above 0.9. At 0.82
                // nothing happens, so dragging never shrinks the sheet further or closes it.
                heightFrac.floatValue = 0.82f
            }
            // Consumed so parents do not also handle the drag.
            change.consume()
        }
    }
}

/**
 * Pairs the sheet's player and recorder as an effect result. The composable builds one inside
 * onDispose and disposes it there at once, so the cleanup runs exactly when the sheet leaves
 * composition.
 */
class PlayerRecorderDisposable(
    private val player: LearnPlayer,
    private val recorder: LearnRecorder,
) : DisposableEffectResult {
    /**
     * Stops playback and discards any unfinished recording when disposed.
     */
    override fun dispose() {
        player.stop()
        recorder.cancel()
    }
}
