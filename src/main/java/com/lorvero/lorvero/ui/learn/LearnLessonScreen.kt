/*
 * Runs one lesson: it loads a unit and its review pool, turns them into a list of steps, and walks
 * the learner through them one index at a time. A finish page appears once the index passes the
 * end. LearnLessonScreen owns the step list, the current index and one shared LearnPlayer. Each
 * step gets a fresh AnswerState keyed on the index; the step composables fill it in, and the
 * bottom button reads it to choose between checking and moving on. Speak steps record through a
 * LearnRecorder driven by SpeakActionAreaPointerHandler, which calls doSpeakScore on release. The
 * per-step disposable classes stop audio whenever the index changes or the screen leaves.
 */
package com.lorvero.lorvero.ui.learn

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.runtime.DisposableEffectResult

/**
 * Each value is created once, so all callers share one lambda instance.
 * A null description means screen readers skip this check icon, unlike the labelled close icon.
 */
private val lessonDoneIcon: @Composable () -> Unit = @Composable { Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(36.dp), tint = LearnColor.good) }

/**
 * Drawn in the top bar's close button, which calls onBack directly with no confirmation.
 */
private val lessonCloseIcon: @Composable () -> Unit = @Composable { Icon(Icons.Filled.Close, "关闭", tint = Color(0xFF8A8A8A)) }

/**
 * The RowScope receiver fits Row-scoped slots such as button content. This and the restart
 * label are the two choices for an unfinished lesson.
 */
private val lessonContinueLabel: @Composable RowScope.() -> Unit = @Composable { Text("继续上次") }

/**
 * The title and body of the resume dialog are kept as fixed lambdas and passed straight into the
 * dialog's slots.
 */
private val lessonResumeTitle: @Composable () -> Unit = @Composable { Text("上次这节课还没学完") }

private val lessonRestartLabel: @Composable RowScope.() -> Unit = @Composable { Text("重新开始") }

private val lessonResumeText: @Composable () -> Unit = @Composable { Text("要接着学没掌握的部分，还是从头重新学一遍？") }

/** 跟读录音前检查麦克风权限；没有时发起申请，本次不录。 */
internal fun ensureSpeakPermission(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>): Boolean {
    // Checks the current grant synchronously, before any request is made.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    if (!granted) launcher.launch(Manifest.permission.RECORD_AUDIO)
    // Returns the state from before the request, so a press that brings up the prompt returns
    // false and records nothing; the learner has to press again after granting.
    return granted
}

/** 停止录音并评分，结果写入 [answer]；过短不发送。 */
internal fun doSpeakScore(recorder: LearnRecorder, answer: AnswerState, scope: CoroutineScope, item: LearnItem, threshold: Int) {
    // stop() ends the recording. A null result is treated as too short, nothing is sent, and no
    // attempt is counted.
    val audio = recorder.stop()
    if (audio == null) {
        answer.errorTip = "说得太短了，再试一次"
        return
    }
    // Clears the old tip and sets scoring before the coroutine starts. The button turns grey at
    // once, and the pointer handler refuses new recordings until scoring is cleared.
    answer.errorTip = null
    answer.scoring = true
    scope.launch {
        runCatching {
            // With no token the block throws, and its message becomes the error tip; no audio is
            // sent.
            val token = Graph.auth.validAccessToken() ?: throw Exception("请先登录")
            LearnService.score(item.id, audio, "wav", token)
        }.onSuccess { r ->
            answer.scoreResult = r
            // Only scored tries are counted here. Two of them unlock the skip button even when
            // neither passed.
            answer.speakAttempts++
            answer.speakBestScore = maxOf(answer.speakBestScore, r.score)
            // The pass mark is inclusive: with threshold 40 a score of 40 passes.
            answer.isRight = r.score >= threshold
        }.onFailure { e -> answer.errorTip = e.message ?: "打分失败，请重试" }
        // Reset after either outcome, so the button leaves the scoring state whether the request
        // succeeded or failed.
        answer.scoring = false
    }
}

/**
 * 小节学习：拉取单元与复习池，生成步骤（跟读、听选、选音、拼词、连线、填字母、填词）逐步练习。
 * 跟读的得分由服务端记为学习进度。
 */
@Composable
fun LearnLessonScreen(unitId: Int, kind: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One player for the whole screen, shared by every step. The step disposables stop it whenever
    // the index moves.
    val player = remember { LearnPlayer() }
    var resp by remember { mutableStateOf<LearnUnitResp?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // Starts at 40 and is replaced by the server's value when the home request succeeds.
    var threshold by remember { mutableIntStateOf(40) }
    // Null until steps are built; while it is null, the spinner, the error text or the resume
    // dialog is what shows.
    var steps by remember { mutableStateOf<List<LearnStep>?>(null) }
    // Index into steps. A value equal to the list size means the lesson is finished.
    var stepIndex by remember { mutableIntStateOf(0) }
    var askResume by remember { mutableStateOf(false) }
    var showComments by remember { mutableStateOf(false) }
    // One toast lambda shared by the favorite, comment and Q&A controls that need a signed-in
    // user.
    val needLogin = { Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show() }

    // Keyed on unitId, so opening another unit reloads everything. kind is read inside but is not
    // a key.
    LaunchedEffect(unitId) {
        runCatching {
            val token = Graph.auth.validAccessToken()
            // Wrapped in its own runCatching, so a failed home request keeps the default threshold
            // of 40 and the unit still loads.
            runCatching { threshold = LearnService.home(token).pronunciationThreshold }
            val r = LearnService.unit(unitId, token)
            resp = r
            // Prefetch runs as its own job in the screen scope and its failure is ignored, so it
            // never delays the lesson or sets errorText.
            scope.launch { runCatching { prefetchLessonAudio(r) } }
            // 学习会话心跳：打开一节课即上报一次。
            if (token != null) LearnService.pingSession(token)
            // A unit that is partly mastered asks whether to continue with the rest or restart.
            if (r.unit.items.any { it.mastered } && !r.unit.allMastered) askResume = true
            else steps = buildLearnSteps(r.unit.items, r.reviewPool, false, kind)
        }.onFailure { errorText = it.message ?: "加载失败" }
    }

    // Shown while steps is still null. onDismissRequest is empty, so only the two buttons close
    // it, and each builds the steps with a different third argument.
    if (askResume) {
        val r = resp
        AlertDialog(
            onDismissRequest = {},
            title = lessonResumeTitle,
            text = lessonResumeText,
            confirmButton = {
                TextButton(onClick = {
                    askResume = false
                    steps = buildLearnSteps(r?.unit?.items.orEmpty(), r?.reviewPool.orEmpty(), true, kind)
                }, content = lessonContinueLabel)
            },
            dismissButton = {
                TextButton(onClick = {
                    askResume = false
                    steps = buildLearnSteps(r?.unit?.items.orEmpty(), r?.reviewPool.orEmpty(), false, kind)
                }, content = lessonRestartLabel)
            },
        )
    }

    // Local copy, so the null checks in the when below can smart-cast.
    val list = steps
    Box(Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().height(48.dp).padding(end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { lessonCloseIcon() }
                // Progress is the share of steps already passed: at index 3 of 12 the bar shows
                // 0.25, and it reaches 1 only on the finish page.
                LearnProgressBar(if (list.isNullOrEmpty()) 0f else stepIndex.toFloat() / list.size, Modifier.weight(1f))
            }
            when {
                // An error shows only while no steps exist; a list that has already been built
                // takes priority.
                errorText != null && list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(errorText ?: "", fontSize = 14.sp, color = Color(0xFF999999))
                }
                list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The spinner is hidden while the resume dialog is up, because steps stay null
                    // until a choice is made.
                    if (!askResume) CircularProgressIndicator(color = LearnColor.brand)
                }
                // An index at or past the end shows the finish page, whose button only calls
                // onBack.
                stepIndex >= list.size -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    lessonDoneIcon()
                    Spacer(Modifier.height(12.dp))
                    Text("本节完成", fontSize = 22.sp, fontWeight = FontWeight.Black)
                    Text(resp?.unit?.title ?: "", fontSize = 14.sp, color = Color(0xFF999999))
                    Spacer(Modifier.height(24.dp))
                    Learn3DButton("完成", LearnColor.good, LearnColor.goodDepth, onClick = onBack)
                }
                else -> {
                    val step = list[stepIndex]
                    // Keyed on the index, so each step starts with a fresh answer state and
                    // nothing carries over from the previous step.
                    val answer = remember(stepIndex) { AnswerState() }
                    // The when covers every step type, and each branch returns a disposable that
                    // stops the shared player. Audio from one step is therefore cut when the index
                    // moves on or the screen leaves.
                    DisposableEffect(stepIndex) {
                        when (step) {
                            is LearnStep.Speak -> SpeakPlayerDisposable(player)
                            is LearnStep.Listen -> ListenPlayerDisposable(player)
                            is LearnStep.PickSound -> PickSoundPlayerDisposable(player)
                            is LearnStep.Wordbank -> WordbankPlayerDisposable(player)
                            is LearnStep.Match -> MatchPlayerDisposable(player)
                            is LearnStep.FillLetters -> FillLettersPlayerDisposable(player)
                            is LearnStep.FillWord -> FillWordPlayerDisposable(player)
                        }
                    }
                    // weight(1f) gives the scrolling content all the height not used by the top
                    // bar and the bottom button.
                    Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
                        // FillLetters wraps its prefix and suffix in one-element lists and passes
                        // an empty separator, so FillStep draws them flush against the blanks.
                        when (step) {
                            is LearnStep.Speak -> SpeakStep(step, answer, player, threshold, onComments = { showComments = true }, onNeedLogin = needLogin)
                            is LearnStep.Listen -> QuizStep("听音选词", step.target, step.options, answer, player, bySound = false)
                            is LearnStep.PickSound -> QuizStep("选出正确的发音", step.target, step.options, answer, player, bySound = true)
                            is LearnStep.Wordbank -> WordbankStep(step, answer, player)
                            is LearnStep.Match -> MatchStep(step, answer, player)
                            is LearnStep.FillLetters -> FillStep(step.item, listOf(step.prefix), step.missing, listOf(step.suffix), step.tiles, "", answer, player)
                            is LearnStep.FillWord -> FillWordStep(step, answer, player)
                        }
                    }
                    // Speak can go on once scored at or above the threshold, or after two scored
                    // attempts. Match can go on only when every item is paired. Every other type
                    // needs one of the three checked flags, and only the flag its own step writes
                    // can be set in the fresh AnswerState.
                    val canGo = when (step) {
                        is LearnStep.Speak -> answer.isRight || answer.speakAttempts >= 2
                        is LearnStep.Match -> answer.matched.size == step.items.size
                        else -> answer.checked || answer.wbChecked || answer.fbChecked
                    }
                    Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
                        when {
                            // A Speak step that has not passed shows skip instead of continue;
                            // both labels only advance the index.
                            canGo -> Learn3DButton(
                                if (step is LearnStep.Speak && !answer.isRight) "跳过" else "继续",
                                LearnColor.good, LearnColor.goodDepth,
                            ) { stepIndex++ }
                            // Disabled until an option is chosen. The check looks the chosen index
                            // up in the step's options.
                            step is LearnStep.Listen || step is LearnStep.PickSound -> Learn3DButton(
                                "检查", LearnColor.brand, LearnColor.brandDepth, enabled = answer.chosen != null,
                            ) {
                                val options = if (step is LearnStep.Listen) step.options else (step as LearnStep.PickSound).options
                                answer.checked = true
                                // A null choice becomes -1, which getOrNull turns into null, so it
                                // is judged wrong.
                                answer.isRight = options.getOrNull(answer.chosen ?: -1)?.isCorrect == true
                            }
                            // The placed bank indices are mapped back to words and compared in
                            // order with the step tokens. With tokens [Eu, sou] and a bank holding
                            // sou at 0 and Eu at 2, placing 2 then 0 is correct.
                            step is LearnStep.Wordbank -> Learn3DButton(
                                "检查", LearnColor.brand, LearnColor.brandDepth, enabled = answer.wbPlaced.isNotEmpty(),
                            ) {
                                // orEmpty covers a bank that has not been built, though the button
                                // is enabled only after a tile from the bank has been placed.
                                val bank = answer.wbBank.orEmpty()
                                answer.wbAttempts++
                                answer.wbCorrect = answer.wbPlaced.map { bank[it] } == step.tokens
                                answer.wbChecked = true
                            }
                            step is LearnStep.FillLetters || step is LearnStep.FillWord -> {
                                // Each fill type supplies the number of blanks and the expected
                                // strings. FillLetters uses its missing letters; FillWord uses
                                // each blanked word with its punctuation split off by
                                // learnSplitPunct.
                                val (need, correct) = when (step) {
                                    is LearnStep.FillLetters -> step.missing.size to step.missing
                                    else -> (step as LearnStep.FillWord).blankIdxs.size to step.blankIdxs.map { learnSplitPunct(step.words[it]).first }
                                }
                                // Tiles are indexed by the values stored in fbSlots, so each slot
                                // maps back to its tile text.
                                val tiles = if (step is LearnStep.FillLetters) step.tiles else (step as LearnStep.FillWord).tiles
                                // Enabled only when every blank holds a tile.
                                Learn3DButton("检查", LearnColor.brand, LearnColor.brandDepth, enabled = answer.fbSlots.size == need) {
                                    // Each check counts as an attempt. Correctness compares the
                                    // placed tiles, in slot order, with the expected list, and a
                                    // wrong result reveals the expected text in every cell.
                                    answer.fbAttempts++
                                    answer.fbCorrect = answer.fbSlots.map { tiles[it] } == correct
                                    answer.fbChecked = true
                                    answer.fbRevealed = !answer.fbCorrect
                                }
                            }
                        }
                    }
                }
            }
        }
        // Null on the finish page or before steps exist, which hides both the floating button and
        // the comment sheet.
        val current = list?.getOrNull(stepIndex)?.let { stepItem(it) }
        // The floating Q&A button is left out for letters and phonics lessons.
        if (kind != "letters" && kind != "phonics" && current != null) LearnQaFloatingButton(current, needLogin)
        // The comment button is shown only on Speak steps, but the sheet follows whichever step is
        // current; closing it clears the flag.
        if (showComments && current != null) LearnCommentSheet(current.id, { showComments = false }, needLogin)
    }
}

/** The item a step is about (Match has several; its first stands for it). */
private fun stepItem(step: LearnStep): LearnItem? = when (step) {
    is LearnStep.Speak -> step.item
    is LearnStep.Listen -> step.target
    is LearnStep.PickSound -> step.target
    is LearnStep.Wordbank -> step.item
    is LearnStep.Match -> step.items.firstOrNull()
    is LearnStep.FillLetters -> step.item
    is LearnStep.FillWord -> step.item
}

/**
 * Demo-audio chip, plus a slow-play button at 0.6 speed when a URL exists. A null URL leaves the
 * chip tappable but it plays nothing.
 */
@Composable
private fun PlayChip(url: String?, player: LearnPlayer, label: String = "听示范") {
    val scope = rememberCoroutineScope()
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier.clip(RoundedCornerShape(50)).background(LearnColor.brand.copy(alpha = 0.09f))
                .clickable { url?.let { player.play(it, scope) } }.padding(horizontal = 18.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null, tint = LearnColor.brand, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(7.dp))
            Text(label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = LearnColor.brand)
        }
        if (!url.isNullOrEmpty()) LearnSlowPlayButton(onClick = { player.play(url, scope, 0.6f) })
    }
}

/**
 * Speak step body: the prompt and pronunciation details, favorite, comment and report actions, the
 * last score, and the hold-to-talk button whose touches go to SpeakActionAreaPointerHandler.
 */
@Composable
private fun SpeakStep(
    step: LearnStep.Speak, answer: AnswerState, player: LearnPlayer, threshold: Int,
    onComments: () -> Unit, onNeedLogin: () -> Unit,
) {
    val item = step.item
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The recorder lives as long as this composable. The effect keyed on the item id cancels it
    // when the item changes or the step leaves.
    val recorder = remember { LearnRecorder() }
    DisposableEffect(item.id) { SpeakActionAreaRecorderDisposable(recorder) }
    // The result callback is empty, so a grant is not acted on here; the next press finds the
    // permission and records.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Plays the model audio once for each item when it appears.
    LaunchedEffect(item.id) { item.audioUrl?.let { player.play(it, scope) } }
    // One handler per item: a new instance would restart the gesture on every recomposition.
    val handler = remember(item.id) { SpeakActionAreaPointerHandler(answer, recorder, context, launcher, scope, item, threshold) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("跟我读", fontSize = 14.sp, color = Color(0xFF999999), modifier = Modifier.padding(top = 16.dp))
        Spacer(Modifier.height(16.dp))
        // Scene items pass 2 as the last argument, and every other kind passes 1.
        LearnHeadlineText(item.promptPt, item.syllables, if (item.kind == "scene") 2 else 1)
        if (!item.ipa.isNullOrEmpty()) Text("/${item.ipa}/", fontSize = 15.sp, color = LearnColor.brand)
        if (item.glossZh.isNotEmpty()) Text(item.glossZh, fontSize = 15.sp, color = Color(0xFF999999))
        Spacer(Modifier.height(12.dp))
        PlayChip(item.audioUrl, player)
        if (!item.tipZh.isNullOrEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(item.tipZh, fontSize = 13.sp, color = Color(0xFF666666))
        }
        if (!item.examplePt.isNullOrEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(item.examplePt, fontSize = 14.sp, color = Color(0xFF333333))
            if (!item.exampleZh.isNullOrEmpty()) Text(item.exampleZh, fontSize = 12.sp, color = Color(0xFF999999))
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            LearnFavButton(item.id, onNeedLogin)
            IconButton(onClick = onComments) { Icon(Icons.Filled.ChatBubbleOutline, "讨论", tint = Color(0xFF8A8A8A)) }
            // The thank-you toast shows at once, without waiting for the report coroutine or
            // looking at its result.
            Text("报错", fontSize = 13.sp, color = Color(0xFF999999), modifier = Modifier.clickable {
                scope.launch { reportItemDefect(item) }
                Toast.makeText(context, "已反馈，谢谢", Toast.LENGTH_SHORT).show()
            })
        }
        answer.scoreResult?.let { r ->
            Spacer(Modifier.height(12.dp))
            // The same inclusive threshold as in doSpeakScore picks green or the brand color: with
            // threshold 40, a score of 40 is green.
            Text("${r.score} 分", fontSize = 24.sp, fontWeight = FontWeight.Black, color = if (r.score >= threshold) LearnColor.good else LearnColor.brand)
            if (r.feedback.isNotEmpty()) Text(r.feedback, fontSize = 13.sp, color = Color(0xFF333333))
        }
        answer.errorTip?.let { Text(it, fontSize = 12.sp, color = LearnColor.brand) }
        Spacer(Modifier.height(16.dp))
        // The hint line shows only while recording, and it switches to release-to-cancel once the
        // finger enters the cancel zone.
        if (recorder.isRecording) {
            Text(if (answer.cancelZone) "松开取消" else "松开评分 · 上滑取消", fontSize = 12.sp, color = if (answer.cancelZone) LearnColor.brand else Color(0xFF999999))
            Spacer(Modifier.height(6.dp))
        }
        // Background priority is grey while scoring, darker grey in the cancel zone, and brand
        // otherwise. pointerInput is keyed on the item id, so a new item restarts the gesture with
        // its new handler.
        Box(
            Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(16.dp))
                .background(if (answer.scoring) Color(0xFFC4C4C4) else if (answer.cancelZone) Color(0xFF999999) else LearnColor.brand)
                .pointerInput(item.id, handler),
            contentAlignment = Alignment.Center,
        ) {
            // The content follows the same states: a spinner while scoring, a waveform from the
            // recorder's level while recording, and the hold-to-talk label otherwise.
            when {
                answer.scoring -> CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                recorder.isRecording -> LearnWaveform(level = recorder.level)
                else -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Mic, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("按住说话", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.White)
                }
            }
        }
    }
}

/**
 * Order matters. After checking, the correct option is green even if it was not chosen, and then a
 * wrong choice shows as wrong. Before checking, only the chosen option is highlighted. With
 * correct 2 and chosen 1 after a check, option 2 is CORRECT, option 1 is WRONG and the rest are
 * IDLE.
 */
private fun optionState(answer: AnswerState, i: Int, correct: Boolean): LearnOptionState = when {
    answer.checked && correct -> LearnOptionState.CORRECT
    answer.checked && answer.chosen == i -> LearnOptionState.WRONG
    answer.chosen == i -> LearnOptionState.SELECTED
    else -> LearnOptionState.IDLE
}

/** Listen：听目标音选词；PickSound：看词选出正确的发音（点选项即播放）。 */
@Composable
private fun QuizStep(title: String, target: LearnItem, options: List<LearnQuizOption>, answer: AnswerState, player: LearnPlayer, bySound: Boolean) {
    val scope = rememberCoroutineScope()
    // Only Listen plays the target on entry; PickSound plays nothing until an option is tapped.
    LaunchedEffect(target.id) { if (!bySound) target.audioUrl?.let { player.play(it, scope) } }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, fontSize = 14.sp, color = Color(0xFF999999), modifier = Modifier.padding(top = 16.dp))
        Spacer(Modifier.height(16.dp))
        if (bySound) {
            LearnHeadlineText(target.promptPt, target.syllables, 2)
            if (target.glossZh.isNotEmpty()) Text(target.glossZh, fontSize = 15.sp, color = Color(0xFF999999))
        } else PlayChip(target.audioUrl, player, "再听一遍")
        Spacer(Modifier.height(20.dp))
        // PickSound labels options by number so the text does not give the answer away; Listen
        // adds the gloss only after checking.
        options.forEachIndexed { i, o ->
            LearnOptionCard(
                text = if (bySound) "选项 ${i + 1}" else o.promptPt,
                subtitle = if (bySound || !answer.checked) null else o.glossZh,
                state = optionState(answer, i, o.isCorrect),
                icon = if (bySound) Icons.AutoMirrored.Filled.VolumeUp else null,
                modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
            ) {
                // The choice is frozen after checking, but PickSound options still play their
                // audio when tapped.
                if (!answer.checked) answer.chosen = i
                if (bySound) o.audioUrl?.let { player.play(it, scope) }
            }
        }
        if (answer.checked) Text(if (answer.isRight) "答对了" else "正确答案：${target.promptPt}", color = if (answer.isRight) LearnColor.good else LearnColor.brand, fontSize = 14.sp)
    }
}

/** 拼词：按顺序点词块拼出句子；答错可请 AI 讲解。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WordbankStep(step: LearnStep.Wordbank, answer: AnswerState, player: LearnPlayer) {
    val scope = rememberCoroutineScope()
    // Built once for each AnswerState. The state is fresh for each step, so the shuffle of tokens
    // plus decoys stays fixed across recompositions of that step.
    if (answer.wbBank == null) answer.wbBank = (step.tokens + step.decoys).shuffled()
    val bank = answer.wbBank.orEmpty()
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("把这句话拼出来", fontSize = 14.sp, color = Color(0xFF999999), modifier = Modifier.padding(top = 16.dp))
        Spacer(Modifier.height(12.dp))
        Text(step.item.glossZh, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        PlayChip(step.item.audioUrl, player)
        Spacer(Modifier.height(16.dp))
        FlowRow(Modifier.fillMaxWidth().height(96.dp).background(Color(0xFFF7F7FA)).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Placed tiles show in the order they were placed, and tapping one removes it until
            // the answer is checked.
            answer.wbPlaced.forEach { idx ->
                Tile(bank[idx]) { if (!answer.wbChecked) answer.wbPlaced = answer.wbPlaced - idx }
            }
        }
        Spacer(Modifier.height(12.dp))
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tiles are tracked by bank index rather than by text, so two identical words stay
            // separate tiles.
            bank.forEachIndexed { idx, w ->
                if (idx !in answer.wbPlaced) Tile(w) { if (!answer.wbChecked) answer.wbPlaced = answer.wbPlaced + idx }
            }
        }
        if (answer.wbChecked) {
            Spacer(Modifier.height(12.dp))
            Text(if (answer.wbCorrect) "答对了" else "正确答案：${step.tokens.joinToString(" ")}", color = if (answer.wbCorrect) LearnColor.good else LearnColor.brand, fontSize = 14.sp)
            // The AI link appears only for a wrong answer. Once an explanation exists, it replaces
            // both the link and the spinner.
            if (!answer.wbCorrect) {
                val explanation = answer.wbExplanation
                when {
                    explanation != null -> Text(explanation, fontSize = 13.sp, color = Color(0xFF333333))
                    answer.wbExplaining -> CircularProgressIndicator(Modifier.size(18.dp), color = LearnColor.brand)
                    else -> Text("AI 讲讲哪里错了", color = LearnColor.brand, fontSize = 13.sp, modifier = Modifier.clickable {
                        // Set before launching, so the spinner replaces the link at once and the
                        // link cannot be tapped again while the request runs.
                        answer.wbExplaining = true
                        // explainWordbank gets the shuffled bank as well as the step and writes
                        // its result into the answer state.
                        scope.launch { explainWordbank(answer, step, bank) }
                    })
                }
            }
        }
    }
}

/**
 * Word or letter tile; its background changes to brandSoft when selected is true.
 */
@Composable
private fun Tile(text: String, selected: Boolean = false, onClick: () -> Unit) {
    Box(
        Modifier.padding(vertical = 3.dp).clip(RoundedCornerShape(10.dp))
            .background(if (selected) LearnColor.brandSoft else Color.White)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
    ) { Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
}

/** 连线：左侧葡语，右侧中文，配对全部完成才能继续。 */
@Composable
private fun MatchStep(step: LearnStep.Match, answer: AnswerState, player: LearnPlayer) {
    val scope = rememberCoroutineScope()
    // The right column is a shuffled order of row indices, remembered per step so it stays put
    // across recompositions. Row 0 might show the gloss of item 2.
    val right = remember(step) { step.items.indices.shuffled() }
    Column(Modifier.fillMaxWidth()) {
        Text("连一连", fontSize = 14.sp, color = Color(0xFF999999), modifier = Modifier.padding(top = 16.dp).align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(16.dp))
        step.items.indices.forEach { row ->
            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                val l = row
                val r = right[row]
                LearnOptionCard(
                    step.items[l].promptPt,
                    state = if (l in answer.matched) LearnOptionState.CORRECT else if (answer.leftPick == l) LearnOptionState.SELECTED else LearnOptionState.IDLE,
                    modifier = Modifier.weight(1f),
                ) {
                    // Cards that are already matched ignore taps.
                    if (l in answer.matched) return@LearnOptionCard
                    answer.leftPick = l
                    // Tapping a Portuguese card plays its audio before the pair is tried.
                    step.items[l].audioUrl?.let { player.play(it, scope) }
                    tryMatch(answer)
                }
                LearnOptionCard(
                    step.items[r].glossZh,
                    state = if (r in answer.matched) LearnOptionState.CORRECT else if (answer.rightPick == r) LearnOptionState.SELECTED else LearnOptionState.IDLE,
                    modifier = Modifier.weight(1f),
                ) {
                    if (r in answer.matched) return@LearnOptionCard
                    answer.rightPick = r
                    tryMatch(answer)
                }
            }
        }
        // wrongFlash stays true until the next completed pair attempt recomputes it.
        if (answer.wrongFlash) Text("不对哦，再试试", color = LearnColor.brand, fontSize = 13.sp)
    }
}

/** Both sides picked: the same index is a pair, anything else flashes wrong. */
private fun tryMatch(answer: AnswerState) {
    // Returns early until both sides hold a pick, so the first tap of a pair is only recorded.
    val l = answer.leftPick ?: return
    val r = answer.rightPick ?: return
    // Both picks are indices into step.items, so a pair is right exactly when they match: left 2
    // with right 2 matches, and left 2 with right 0 flashes wrong.
    answer.wrongFlash = l != r
    if (l == r) answer.matched = answer.matched + l
    // Both picks are cleared after every attempt, so a wrong pair has to be picked again from both
    // sides.
    answer.leftPick = null
    answer.rightPick = null
}

/** 填字母：前缀 + 空格 + 后缀，点字母块依次填入。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FillStep(
    item: LearnItem, before: List<String>, missing: List<String>, after: List<String>, tiles: List<String>,
    sep: String, answer: AnswerState, player: LearnPlayer,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("补全单词", fontSize = 14.sp, color = Color(0xFF999999), modifier = Modifier.padding(top = 16.dp))
        Spacer(Modifier.height(12.dp))
        PlayChip(item.audioUrl, player)
        if (item.glossZh.isNotEmpty()) Text(item.glossZh, fontSize = 15.sp, color = Color(0xFF999999))
        Spacer(Modifier.height(16.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // sep is added after each before part and in front of each after part; FillLetters
            // passes an empty sep.
            before.forEach { Text(it + sep, fontSize = 30.sp, fontWeight = FontWeight.Black) }
            missing.indices.forEach { k ->
                val placed = answer.fbSlots.getOrNull(k)
                // After a wrong check every blank is REVEALED. Otherwise a blank shows its placed
                // tile or stays EMPTY.
                val cellKind = when {
                    answer.fbRevealed -> FillCellKind.REVEALED
                    placed != null -> FillCellKind.FILLED
                    else -> FillCellKind.EMPTY
                }
                // A revealed cell shows missing[k] rather than a tile, so a wrong answer ends with
                // the expected letters in every blank.
                FillCell(cellKind, if (cellKind == FillCellKind.REVEALED) missing[k] else placed?.let { tiles[it] } ?: "") {
                    // Tapping a filled blank removes that tile index from fbSlots, which moves
                    // every later placement one slot to the left.
                    if (!answer.fbChecked && placed != null) answer.fbSlots = answer.fbSlots - placed
                }
            }
            after.forEach { Text(sep + it, fontSize = 30.sp, fontWeight = FontWeight.Black) }
        }
        Spacer(Modifier.height(16.dp))
        // FillTiles gets the blank count, so it stops adding tiles once every blank is filled.
        FillTiles(tiles, answer, missing.size)
        if (answer.fbChecked) Text(if (answer.fbCorrect) "答对了" else "正确答案：${item.promptPt}", color = if (answer.fbCorrect) LearnColor.good else LearnColor.brand, fontSize = 14.sp)
    }
}

/** 填词：句中挖空的词由词块填回。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FillWordStep(step: LearnStep.FillWord, answer: AnswerState, player: LearnPlayer) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("补全句子", fontSize = 14.sp, color = Color(0xFF999999), modifier = Modifier.padding(top = 16.dp))
        Spacer(Modifier.height(12.dp))
        PlayChip(step.item.audioUrl, player)
        if (step.item.glossZh.isNotEmpty()) Text(step.item.glossZh, fontSize = 15.sp, color = Color(0xFF999999))
        Spacer(Modifier.height(16.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            step.words.forEachIndexed { wi, w ->
                val k = step.blankIdxs.indexOf(wi)
                if (k < 0) Text(w, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                else {
                    val placed = answer.fbSlots.getOrNull(k)
                    // The first part from learnSplitPunct fills or reveals the cell, and the
                    // second is drawn as plain text after it. The check button compares against
                    // that same first part.
                    val (word, punct) = learnSplitPunct(w)
                    val cellKind = if (answer.fbRevealed) FillCellKind.REVEALED else if (placed != null) FillCellKind.FILLED else FillCellKind.EMPTY
                    Row {
                        FillCell(cellKind, if (cellKind == FillCellKind.REVEALED) word else placed?.let { step.tiles[it] } ?: "") {
                            if (!answer.fbChecked && placed != null) answer.fbSlots = answer.fbSlots - placed
                        }
                        if (punct.isNotEmpty()) Text(punct, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        FillTiles(step.tiles, answer, step.blankIdxs.size)
        if (answer.fbChecked) Text(if (answer.fbCorrect) "答对了" else "正确答案：${step.item.promptPt}", color = if (answer.fbCorrect) LearnColor.good else LearnColor.brand, fontSize = 14.sp)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FillTiles(tiles: List<String>, answer: AnswerState, slots: Int) {
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        tiles.forEachIndexed { idx, t ->
            if (idx !in answer.fbSlots) Tile(t) {
                // Appends the tile index in tap order until the slot count is reached; placed
                // tiles disappear from this row.
                if (!answer.fbChecked && answer.fbSlots.size < slots) answer.fbSlots = answer.fbSlots + idx
            }
        }
    }
}

@Composable
private fun FillCell(kind: FillCellKind, text: String, onClick: () -> Unit) {
    // The cell color follows its kind, and revealed cells also use the good color for their text.
    val bg = when (kind) {
        FillCellKind.FIXED -> Color.Transparent
        FillCellKind.EMPTY -> Color(0xFFF0F0F0)
        FillCellKind.FILLED -> LearnColor.brandSoft
        FillCellKind.REVEALED -> LearnColor.good.copy(alpha = 0.12f)
    }
    Box(
        Modifier.padding(horizontal = 2.dp).clip(RoundedCornerShape(8.dp)).background(bg).clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text.ifEmpty { "  " }, fontSize = 26.sp, fontWeight = FontWeight.Black, color = if (kind == FillCellKind.REVEALED) LearnColor.good else Color(0xFF1A1A1A)) }
}

/** Mic hold gesture:
 *  - Permission is checked before recording starts.
 *  - If no recording starts (scoring, permission missing or recorder failed), waits until the finger lifts.
 *  - Detects slide-up-to-cancel; on cancel, recorder is cancelled without scoring. */
internal class SpeakActionAreaPointerHandler(
    private val answer: AnswerState,
    private val recorder: LearnRecorder,
    private val context: Context,
    private val recordPermission: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val item: LearnItem,
    private val threshold: Int,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture runs this block once per touch sequence, from the first down to the
        // last lift.
        awaitEachGesture {
            val down = awaitPointerEvent()
            // An event with no changes ends this gesture. pd is the pointer tracked from here on.
            val pd = down.changes.firstOrNull() ?: return@awaitEachGesture
            // Start recording only when not scoring and permission is granted.
            val recorded = if (
                !answer.scoring &&
                ensureSpeakPermission(context, recordPermission) &&
                recorder.start()
            ) {
                true
            } else {
                false
            }
            // Wait for this pointer to lift, so recording never starts partway through a hold.
            if (!recorded) {
                // Loops until the tracked pointer is no longer pressed; other fingers are ignored.
                while (true) {
                    val e = awaitPointerEvent()
                    if (e.changes.none { it.id == pd.id && it.pressed }) break
                }
                return@awaitEachGesture
            }
            // Cleared first so a stale flag cannot cancel this recording.
            answer.cancelZone = false
            // The slide distance is measured from the first touch position, not from the last
            // move.
            val startY = pd.position.y
            while (true) {
                val event = awaitPointerEvent()
                // Only the first finger counts. If it is missing from an event or has lifted, the
                // hold ends.
                val change = event.changes.firstOrNull { it.id == pd.id }
                if (change == null || !change.pressed) break
                // An upward drag is negative: start 800, now 620 gives -180, which is inside the
                // cancel zone.
                val dy = change.position.y - startY
                // Recomputed on every move, so sliding back down restores scoring.
                answer.cancelZone = dy < -150f
                // Each move is marked consumed, so other pointer handlers, such as the enclosing
                // vertical scroll, see the drag as already used.
                change.consume()
            }
            // Read, then cleared, so the flag is false before cancel or scoring runs.
            val shouldCancel = answer.cancelZone
            answer.cancelZone = false
            if (shouldCancel) {
                // A cancelled hold discards the audio, sends nothing and does not count as an
                // attempt.
                recorder.cancel()
            } else {
                // Releasing outside the cancel zone stops the recorder and scores the audio in
                // doSpeakScore.
                doSpeakScore(recorder, answer, scope, item, threshold)
            }
        }
    }
}

class SpeakActionAreaRecorderDisposable(private val recorder: LearnRecorder) : DisposableEffectResult {
    /**
     * Leaving composition cancels the recorder rather than scoring it.
     */
    override fun dispose() = recorder.cancel()
}

/**
 * Returned from a DisposableEffect, so leaving composition stops this player.
 */
class SpeakPlayerDisposable(private val player: LearnPlayer) : DisposableEffectResult {
    override fun dispose() = player.stop()
}

/**
 * Returned from a DisposableEffect, so leaving composition stops this player.
 */
class ListenPlayerDisposable(private val player: LearnPlayer) : DisposableEffectResult {
    override fun dispose() = player.stop()
}

/**
 * Returned from a DisposableEffect, so leaving composition stops this player.
 */
class PickSoundPlayerDisposable(private val player: LearnPlayer) : DisposableEffectResult {
    override fun dispose() = player.stop()
}

/**
 * Returned from a DisposableEffect, so leaving composition stops this player.
 */
class WordbankPlayerDisposable(private val player: LearnPlayer) : DisposableEffectResult {
    override fun dispose() = player.stop()
}

/**
 * Returned from a DisposableEffect, so leaving composition stops this player.
 */
class MatchPlayerDisposable(private val player: LearnPlayer) : DisposableEffectResult {
    override fun dispose() = player.stop()
}

/**
 * Returned from a DisposableEffect, so leaving composition stops this player.
 */
class FillLettersPlayerDisposable(private val player: LearnPlayer) : DisposableEffectResult {
    override fun dispose() = player.stop()
}

/**
 * Returned from a DisposableEffect, so leaving composition stops this player.
 */
class FillWordPlayerDisposable(private val player: LearnPlayer) : DisposableEffectResult {
    override fun dispose() = player.stop()
}
