/*
 * Shows the user's weak pronunciation items as a list and opens a focused practice view for the
 * one they tap. The list screen fetches a pass threshold and then the defect list through
 * `LearnService`, holding `items` as null while loading. Setting `selected` swaps the whole screen
 * for `LearnDefectPracticeScreen`. That view auto-plays the model audio, records while the button
 * is held, uploads the recording for a score and compares it with the threshold. Its `onDone`
 * clears `selected` and reloads the list, so a practised item can drop out of the list on return.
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 发音缺陷列表页，点一条进入专项巩固。
 */
@Composable
fun LearnDefectsScreen(onBack: () -> Unit) {
    // Null means nothing has loaded yet, and an empty list means the load succeeded with no items;
    // the `when` below shows different screens for these two cases.
    var items by remember { mutableStateOf<List<LearnDefectItem>?>(null) }
    // While non-null, the practice view replaces this whole screen, top bar included.
    var selected by remember { mutableStateOf<LearnDefectItem?>(null) }
    // Defaults to 40 until `load` copies the home response's value. The practice view passes a
    // score equal to the threshold, so with 40 a score of 40 passes and 39 does not.
    var threshold by remember { mutableIntStateOf(40) }
    val scope = rememberCoroutineScope()

    // Only visible while `items` is still null. If a reload fails after a list has been shown, the
    // old list stays on screen and nothing reports the failure.
    var loadFailed by remember { mutableStateOf(false) }

    // On a failure, or when no token is available, `items` keeps its previous value and the load is
    // marked as failed, so on first load a retry prompt replaces the spinner. `threshold` is still
    // taken from the home response.
    suspend fun load() {
        // Cleared first so that a retry tapped from the failure prompt falls through to the
        // spinner branch (`list == null` with no failure) while it runs.
        loadFailed = false
        runCatching {
            val token = Graph.auth.validAccessToken()
            val home = LearnService.home(token)
            threshold = home.pronunciationThreshold
            // Failing here leaves `threshold` already updated, because it was assigned on the line
            // above.
            if (token != null) items = LearnService.defects(token) else loadFailed = true
        }.onFailure { loadFailed = true }
    }
    // Keyed on `Unit`, so it runs once. It stays in composition during practice, because it sits
    // above the early return, and does not run again when practice ends; that is why `onDone`
    // calls `load` itself.
    LaunchedEffect(Unit) { load() }

    // The early `return` drops the list UI from composition, so state remembered inside it, such
    // as the lazy list's scroll position, starts fresh when the list comes back.
    selected?.let { item ->
        LearnDefectPracticeScreen(
            item = item.item,
            threshold = threshold,
            onDone = {
                selected = null
                scope.launch { load() }  // 练完后重新拉取列表
            },
        )
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LearnColor.page)
            .statusBarsPadding(),
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(48.dp)) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = Color(0xFF1A1A1A))
            }
            Text(
                text = "发音缺陷",
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // A plain local copy lets the compiler smart-cast it, which the delegated `items` property
        // does not allow.
        val list = items
        // Branch order matters. The failure prompt is checked before the spinner, and once both
        // null cases are handled `list` is known to be non-null for `isEmpty()`.
        when {
            list == null && loadFailed -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "加载失败，点击重试",
                    fontSize = 14.sp,
                    color = Color(0xFF999999),
                    modifier = Modifier.clickable { scope.launch { load() } }.padding(16.dp),
                )
            }
            list == null -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = LearnColor.brand)
            }
            // Reached only after a successful load that returned no items.
            list.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Filled.VerifiedUser,
                        contentDescription = null,
                        tint = LearnColor.good,
                        modifier = Modifier.size(34.dp),
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = "暂时没有需要加强的发音",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF1A1A1A),
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "继续保持，练完的课会自动带出需要巩固的音",
                        fontSize = 12.sp,
                        color = Color(0xFF999999),
                    )
                }
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            ) {
                // An explanatory note placed as the first lazy item, so it scrolls together with
                // the rows.
                item {
                    LearnCard(
                        padding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                        modifier = Modifier.padding(vertical = 4.dp),
                    ) {
                        Text(
                            text = "* 只有最近通读过、且发音偏弱的朗读句会入选\n朗读句跟原音不同，每个发音点按整句平均会有波动，连续两次以上掉分才算需要加强",
                            fontSize = 11.sp,
                            color = Color(0xFF9A9A9A),
                            lineHeight = 16.sp,
                        )
                    }
                }
                // Tapping a row stores the whole entry in `selected`; the practice view receives
                // its inner `item` and the current `threshold`.
                items(list) { item ->
                    LearnCard(
                        padding = PaddingValues(14.dp),
                        modifier = Modifier.padding(vertical = 5.dp).clickable { selected = item },
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = item.unitTitle,
                                    fontSize = 11.sp,
                                    color = Color(0xFF999999),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Spacer(modifier = Modifier.height(3.dp))
                                Text(
                                    text = item.item.promptPt,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    color = Color(0xFF1A1A1A),
                                )
                            }
                            Spacer(modifier = Modifier.width(10.dp))
                            Column(horizontalAlignment = Alignment.End) {
                                // Each row shows `avgScore` as a large number and `nCount` inside
                                // a caption beside it.
                                Text(
                                    text = "${item.avgScore}",
                                    fontSize = 19.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = LearnColor.brand,
                                )
                                Text(text = "从${item.nCount}次跟读", fontSize = 11.sp, color = Color(0xFF999999))
                            }
                            Spacer(modifier = Modifier.width(4.dp))
                            Icon(
                                Icons.Filled.ChevronRight,
                                contentDescription = null,
                                tint = Color(0xFFCFCFCF),
                                modifier = Modifier.size(16.dp),
                            )
                        }
                    }
                }
                // Trailing space so the last card does not sit flush against the bottom edge.
                item {
                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
    }
}

/**
 * 单条发音缺陷的专项巩固页：听示范 → 按住跟读 → 即时评分；达到阈值可收工，否则再练。
 */
@Composable
private fun LearnDefectPracticeScreen(
    item: LearnItem,
    threshold: Int,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The recorder and player are remembered for as long as this view stays in composition. The
    // effect below cancels any recording in progress and stops playback when the view leaves, for
    // example after `onDone` clears `selected`.
    val recorder = remember { LearnRecorder() }
    val player = remember { LearnPlayer() }
    DisposableEffect(Unit) {
        onDispose {
            recorder.cancel()
            player.stop()
        }
    }

    // Null until an attempt has been scored. It decides whether the bottom bar shows the
    // hold-to-speak button or the done/retry button.
    var result by remember { mutableStateOf<LearnScoreResp?>(null) }
    // True while an upload is in flight. It greys out the button and makes the gesture handler
    // ignore new presses.
    var scoring by remember { mutableStateOf(false) }
    // In the gesture code this is true only while the tracked finger is above the button's top
    // edge, which is the cancel zone.
    var pressed by remember { mutableStateOf(false) }
    var errorTip by remember { mutableStateOf<String?>(null) }

    // The permission result is ignored. A press that triggers the request records nothing, and the
    // user has to press again once permission is granted.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Called when the finger is lifted inside the button. A null from `recorder.stop()` is treated
    // as a too-short take and only shows a tip. Otherwise it uploads the audio as "wav" together
    // with the item id and token.
    fun doScore() {
        val audio = recorder.stop()
        if (audio == null) {
            errorTip = "说得太短了，再试一次"
            return
        }
        errorTip = null
        scoring = true
        scope.launch {
            runCatching {
                // A missing token is turned into an exception, so its message reaches `errorTip`
                // through the same `onFailure` path as network errors.
                val token = Graph.auth.validAccessToken() ?: throw Exception("请先登录")
                LearnService.score(item.id, audio, "wav", token)
            }.onSuccess {
                // A non-null result hides the record button and shows the pass or retry button in
                // its place.
                result = it
                scoring = false
            }.onFailure { e ->
                scoring = false
                // Falls back to a generic text when the exception carries no message.
                errorTip = e.message ?: "打分失败，请重试"
            }
        }
    }

    // Returns the current grant state. When permission is missing it also starts the system
    // request and returns false, so the ongoing gesture is abandoned.
    fun ensurePermission(): Boolean {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) launcher.launch(Manifest.permission.RECORD_AUDIO)
        return granted
    }

    // Returns the gesture block used by `pointerInput`. `awaitEachGesture` runs it once per press.
    // Because `scoring` and `pressed` are state-backed, the block reads their current values even
    // though it is installed only once.
    fun pressHandler(): suspend PointerInputScope.() -> Unit = {
        awaitEachGesture {
            val down = awaitFirstDown()
            // Short-circuit order means the permission check, and any request dialog, happens only
            // when no score is pending.
            if (scoring || !ensurePermission()) return@awaitEachGesture
            pressed = false
            recorder.start()
            // 手指滑出按钮上沿即视为取消
            while (true) {
                // Only the pointer that started the gesture is followed. If that pointer is
                // missing from an event, the loop ends as if the finger had been lifted.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                // Positions are relative to the button's bounds. A finger at y = -5 is in the
                // cancel zone, while y = 20 is back inside the button and clears it.
                pressed = change.position.y < 0f
                // The cancel decision uses the position in the final event, the one in which the
                // finger lifted.
                if (!change.pressed) break
            }
            // Lifting above the edge throws the take away; lifting anywhere else sends it for
            // scoring.
            if (pressed) recorder.cancel() else doScore()
            pressed = false
        }
    }

    // 进入后自动播放一遍示范
    LaunchedEffect(Unit) {
        // A short delay before the automatic demo. No audio plays if the item has no `audioUrl`.
        delay(300)
        item.audioUrl?.let { player.play(it, scope) }
    }

    val r = result
    // A missing result counts as 0. This value is only read in branches where `r` is non-null, so
    // it always reflects a real score.
    val passed = (r?.score ?: 0) >= threshold

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 10.dp, bottom = 8.dp),
        ) {
            // Back goes through `onDone`, the same path as finishing, so the list reloads either
            // way.
            IconButton(onClick = onDone, modifier = Modifier.align(Alignment.CenterStart).size(28.dp)) {
                Icon(Icons.Filled.ChevronLeft, contentDescription = "返回", tint = Color(0xFF999999))
            }
            Text(
                text = "专项巩固",
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF999999),
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // `weight(1f)` makes this middle section take the leftover height and scroll, which keeps
        // the bottom action bar below it always visible.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 0.dp)
                .padding(top = 14.dp, bottom = 24.dp),
        ) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // 释义 + 葡文 + IPA
                if (item.glossZh.isNotEmpty()) {
                    Text(
                        text = item.glossZh,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF999999),
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                }
                Text(
                    text = item.promptPt,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Black,
                    color = Color(0xFF1A1A1A),
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                )
                // The IPA line is shown, wrapped in slashes, only when the item has a non-empty
                // value.
                if (!item.ipa.isNullOrEmpty()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(text = "/${item.ipa}/", fontSize = 15.sp, color = LearnColor.brand)
                }
                Spacer(modifier = Modifier.height(10.dp))

                // 听示范 + 慢速播放
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This demo button is always shown and does nothing when `audioUrl` is null.
                    // The slow button next to it appears only for a non-empty URL and passes
                    // `0.6f` as an extra argument to `play`.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(LearnColor.brand.copy(alpha = 0.09f))
                            .clickable { item.audioUrl?.let { player.play(it, scope) } }
                            .padding(horizontal = 18.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.VolumeUp, contentDescription = null, tint = LearnColor.brand, modifier = Modifier.size(14.dp))
                        Spacer(modifier = Modifier.width(7.dp))
                        Text(text = "听示范", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = LearnColor.brand)
                    }
                    if (!item.audioUrl.isNullOrEmpty()) {
                        LearnSlowPlayButton(onClick = { item.audioUrl?.let { player.play(it, scope, 0.6f) } })
                    }
                }
            }

            // 发音提示
            if (!item.tipZh.isNullOrEmpty()) {
                Spacer(modifier = Modifier.height(14.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(LearnColor.gold.copy(alpha = 0.1f))
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(Icons.Filled.Lightbulb, contentDescription = null, tint = LearnColor.gold, modifier = Modifier.size(14.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    // The fallback only satisfies the nullable type; the enclosing check has
                    // already ensured the tip is non-empty.
                    Text(text = item.tipZh ?: "", fontSize = 14.sp, color = Color(0xFF333333))
                }
            }
        }

        // The shadowed bottom bar holds the score card, the error tip and the main action.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(8.dp)
                .background(Color.White)
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 22.dp),
        ) {
            // 评分结果
            if (r != null) {
                // Green with a check mark when `passed`, brand colour with a cross otherwise. The
                // feedback line is added only when the server returned non-empty text.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background((if (passed) LearnColor.good else LearnColor.brand).copy(alpha = 0.09f))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        if (passed) Icons.Filled.Check else Icons.Filled.Close,
                        contentDescription = null,
                        tint = if (passed) LearnColor.good else LearnColor.brand,
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        Text(
                            text = "${r.score} 分",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (passed) LearnColor.good else LearnColor.brand,
                        )
                        if (r.feedback.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(text = r.feedback, fontSize = 13.sp, color = Color(0xFF333333))
                        }
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
            }

            // Shows the too-short message, the login message or the scoring error from `doScore`.
            if (!errorTip.isNullOrEmpty()) {
                Text(text = errorTip ?: "", fontSize = 12.sp, color = LearnColor.brand)
                Spacer(modifier = Modifier.height(10.dp))
            }

            // Only one control is shown at a time: the record button when there is no result,
            // otherwise finish or retry.
            if (r == null) {
                // 按住说话，上滑取消
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The hint changes to "release to cancel" while `pressed` is true, matching
                    // the choice made at release.
                    if (recorder.isRecording) {
                        Text(
                            text = if (pressed) "松开取消" else "松开发送 · 上滑取消",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = if (pressed) LearnColor.brand else Color(0xFF999999),
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(
                                when {
                                    // Scoring takes priority over the cancel colour, so the button
                                    // stays grey while an upload is pending.
                                    scoring -> Color(0xFFC4C4C4)
                                    pressed -> Color(0xFF999999)
                                    else -> LearnColor.brand
                                },
                            )
                            .pointerInput(Unit, pressHandler()),
                        contentAlignment = Alignment.Center,
                    ) {
                        when {
                            scoring -> Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(text = "正在评分…", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color.White)
                            }
                            recorder.isRecording -> Row(verticalAlignment = Alignment.CenterVertically) {
                                LearnWaveform(level = recorder.level)
                                Spacer(modifier = Modifier.width(10.dp))
                                // `%.0f` rounds to whole seconds, so 2.6 seconds is shown as "3″".
                                Text(
                                    text = String.format("%.0f″", recorder.elapsedSec),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = Color.White.copy(alpha = 0.9f),
                                )
                            }
                            else -> Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.Mic, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(text = "按住说话", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.White)
                            }
                        }
                    }
                }
            } else if (passed) {
                // Shown only for a score at or above the threshold. It closes the practice view
                // and triggers a reload of the list.
                Learn3DButton(
                    text = "练好了，收工",
                    bg = LearnColor.good,
                    depth = LearnColor.goodDepth,
                    onClick = onDone,
                )
            } else {
                // Clearing `result` brings back the record button, and clearing `errorTip` removes
                // any earlier message, so the next attempt starts clean.
                Learn3DButton(
                    text = "再来一次",
                    bg = LearnColor.brand,
                    depth = LearnColor.brandDepth,
                    onClick = {
                        result = null
                        errorTip = null
                    },
                )
            }
        }
    }
}
