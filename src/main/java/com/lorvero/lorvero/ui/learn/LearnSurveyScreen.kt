/*
 * Shows a placement survey that loads the scene catalog and any earlier answers, lets the user
 * pick options, then submits a start level, chosen scenes, a daily goal and a streak value. On
 * entry, one effect fetches the data and prefills answers through reverseQ2, reverseQ3 and
 * closestIdx. Each answer is an option index held in Compose state, with -1 meaning unanswered.
 * QuestionBlock and OptionColumn draw each question, and OptionColumn reports a tapped index
 * through a callback that writes that state. The bottom button turns the indices back into request
 * values and submits in a coroutine, calling onSubmitted only on success.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import kotlin.math.abs
import kotlinx.coroutines.launch

@Composable
fun LearnSurveyScreen(onBack: () -> Unit, onSubmitted: () -> Unit) {
    var loaded by remember { mutableStateOf(false) }
    var scenesCatalog by remember { mutableStateOf(emptyList<LearnSceneTag>()) }
    // Answer indices stay at -1 until chosen: q2 is the letters question, q3 the words question,
    // q5 the daily minutes and q4 the time-in-Brazil question. q4 is never prefilled, and canStart
    // does not require it.
    var q2 by remember { mutableIntStateOf(-1) }
    var q3 by remember { mutableIntStateOf(-1) }
    var q5 by remember { mutableIntStateOf(-1) }
    var q4 by remember { mutableIntStateOf(-1) }
    // An insertion-ordered set, so the order in which scenes were tapped survives; toMutableSet
    // and toList both keep that order, and the request sends it as the priority order.
    var selectedScenes by remember { mutableStateOf<Set<String>>(LinkedHashSet()) }
    var submitting by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Runs once when the screen enters composition. On failure the message goes into err and
    // scenesCatalog stays empty, so the scene grid shows no tiles but the other questions still
    // work.
    LaunchedEffect(Unit) {
        runCatching { LearnService.home(Graph.auth.validAccessToken()) }
            .onSuccess { resp ->
                scenesCatalog = resp.scenesCatalog
                // Prefill the answers from a previously submitted survey
                resp.survey?.let { s ->
                    q2 = reverseQ2(s.levelStart)
                    q3 = reverseQ3(s.levelStart)
                    // Snaps the stored minutes to the nearest offered option; for example, 20
                    // gives distances 15, 5 and 10, so index 1 (15 minutes).
                    q5 = closestIdx(s.dailyGoalMin, intArrayOf(5, 15, 30))
                    selectedScenes = s.scenes.toMutableSet()
                }
                loaded = true
            }.onFailure { err = it.message ?: "加载失败"; loaded = true }
    }
    // The word question only counts when all letters can be read
    val canStart = q2 in 0..2 && (q2 != 2 || q3 in 0..2) && q5 in 0..2
    Column(Modifier.fillMaxSize().background(LearnColor.page).statusBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(48.dp)) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
            }
            Text("入学小测", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center))
            // Skip calls the same onBack as the arrow, so it leaves without submitting anything.
            TextButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterEnd)) {
                Text("跳过", color = LearnColor.brand, fontSize = 14.sp)
            }
        }

        // weight(1f) lets the list take only the space left over, which keeps the submit button
        // pinned below it.
        LazyColumn(modifier = Modifier.weight(1f).padding(horizontal = 20.dp)) {
            item {
                Spacer(Modifier.height(6.dp))
                Text("花 40 秒，我们帮你定一个合适的起点——有基础就跳过前面。", color = Color(0xFF999999), fontSize = 14.sp)
                QuestionBlock("你来巴西多久了？") {
                    OptionColumn(listOf("刚来 / 还没来", "半年 ~ 2 年", "2 年以上"), selected = q4) { q4 = it }
                }
                QuestionBlock("这些字母你能读出来吗？", hint = "J · H · R · Ç · Nh · Lh") {
                    OptionColumn(listOf("完全不会", "会一点 / 不确定", "都能读"), selected = q2) {
                        q2 = it
                        // Moving away from "all readable" clears the words answer, so returning to
                        // option 2 requires answering the word question again before canStart
                        // turns true.
                        if (it != 2) q3 = -1
                    }
                }
                if (q2 == 2) {
                    QuestionBlock("这几个词你会读吗？", hint = "olá · obrigado · você · quanto") {
                        OptionColumn(listOf("都不认识", "认识一两个", "基本都会"), selected = q3) { q3 = it }
                    }
                }
                QuestionBlock("你最想先学哪个场景？", subtitle = "可多选，我们按你选的顺序优先教") {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.height((48.dp) * (scenesCatalog.size / 2 + 1)),
                    ) {
                        items(scenesCatalog.size) { i ->
                            val s = scenesCatalog[i]
                            // Compared by tag, so the selection survives a catalog whose names
                            // change, and prefilled tags that are absent from the catalog stay
                            // selected but have no tile.
                            val on = s.tag in selectedScenes
                            Box(
                                Modifier.padding(4.dp).clip(RoundedCornerShape(10.dp))
                                    .background(if (on) LearnColor.brand else Color.White)
                                    .border(1.dp, if (on) Color.Transparent else Color(0xFFD9D9D9), RoundedCornerShape(10.dp))
                                    .clickable {
                                        // The set is copied and reassigned rather than mutated,
                                        // because changing the held set in place would not notify
                                        // the state and the tiles would not recompose.
                                        val s2 = selectedScenes.toMutableSet()
                                        if (on) s2.remove(s.tag) else s2.add(s.tag)
                                        selectedScenes = s2
                                    }
                                    .padding(vertical = 12.dp),
                                contentAlignment = Alignment.Center
                            ) { Text(s.name, color = if (on) Color.White else Color(0xFF1A1A1A), fontSize = 13.sp, fontWeight = FontWeight.Medium) }
                        }
                    }
                }
                QuestionBlock("每天想学多久？") {
                    OptionColumn(listOf("5 分钟", "15 分钟", "30 分钟+"), selected = q5) { q5 = it }
                }
                // The error from either the load or the submit is shown at the end of the list and
                // is not cleared by a later successful submit.
                if (!err.isNullOrEmpty()) {
                    Text(err ?: "", color = LearnColor.brand, fontSize = 13.sp)
                }
                Spacer(Modifier.height(90.dp))
            }
        }
        Box(Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
            Box(
                Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (canStart && !submitting) LearnColor.brand else Color(0xFFDDDDDD))
                    .clickable(enabled = canStart && !submitting) {
                        // Setting this first disables the button and its click, so a second tap
                        // cannot start another request while one is in flight.
                        submitting = true
                        // Reverses the prefill mapping: q2 0 gives "letters", 1 gives "phonics",
                        // and 2 picks by q3, so q3=1 gives "words". canStart has already ensured
                        // q3 is in 0..2 whenever q2 is 2.
                        val lvl = when (q2) { 0 -> "letters"; 1 -> "phonics"; else -> listOf("phonics", "words", "scene")[q3] }
                        val goal = intArrayOf(5, 15, 30)[q5]
                        // An unanswered q4 (-1) falls back to index 0, giving 0; "半年 ~ 2 年" gives
                        // 12 and "2 年以上" gives 36.
                        val streak = intArrayOf(0, 12, 36)[if (q4 in 0..2) q4 else 0]
                        // submitting is reset after either outcome, including after onSubmitted
                        // has run on success.
                        scope.launch {
                            runCatching {
                                val tok = Graph.auth.validAccessToken()
                                LearnService.surveySubmit(lvl, selectedScenes.toList(), goal, streak, tok)
                            }.onSuccess { onSubmitted() }
                                .onFailure { err = it.message ?: "提交失败" }
                            submitting = false
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (submitting) {
                        CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(if (submitting) "提交中…" else "开始学习", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// Maps a stored start level back to the letters question
private fun reverseQ2(levelStart: String): Int = when (levelStart) {
    "letters" -> 0; "phonics" -> 1; "words", "scene" -> 2; else -> -1
}

// Maps a stored start level back to the words question
private fun reverseQ3(levelStart: String): Int = when (levelStart) {
    "words" -> 1; "scene" -> 2; "phonics" -> 0; else -> -1
}

/**
 * Linear scan that keeps the first index with the smallest distance, because the comparison is
 * strict; a tie such as 10 against 5 and 15 returns index 0, and an empty array returns 0.
 */
private fun closestIdx(value: Int, options: IntArray): Int {
    var best = 0; var bd = Int.MAX_VALUE
    for ((i, x) in options.withIndex()) {
        val d = abs(x - value)
        if (d < bd) { bd = d; best = i }
    }
    return best
}

/**
 * Stacks the title, an optional subtitle, an optional tinted hint box and then the caller's
 * content, with empty strings treated the same as null.
 */
@Composable
private fun QuestionBlock(title: String, hint: String? = null, subtitle: String? = null, content: @Composable () -> Unit) {
    Column(Modifier.padding(top = 20.dp)) {
        Text(title, color = Color(0xFF1A1A1A), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        if (!subtitle.isNullOrEmpty()) Text(subtitle, color = Color(0xFF999999), fontSize = 12.sp)
        if (!hint.isNullOrEmpty()) {
            Spacer(Modifier.height(8.dp))
            Box(Modifier.clip(RoundedCornerShape(8.dp)).background(LearnColor.brand.copy(alpha = 0.08f)).padding(horizontal = 10.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
                Text(hint, color = LearnColor.brand, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
        }
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/**
 * Draws one row per label, and only the row whose index equals selected gets the check icon and
 * brand border, so -1 marks none. A tap reports its index even if it is already selected, and the
 * caller decides what changes.
 */
@Composable
private fun OptionColumn(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        labels.forEachIndexed { i, lab ->
            val on = selected == i
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .border(1.5.dp, if (on) LearnColor.brand else Color.Transparent, RoundedCornerShape(12.dp))
                    .clickable { onSelect(i) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Unselected rows draw an empty ring of the same 18dp size, so the labels stay
                // aligned whichever row is checked.
                if (on) { Icon(Icons.Filled.CheckCircle, null, tint = LearnColor.brand, modifier = Modifier.size(18.dp)) }
                else Box(Modifier.size(18.dp).clip(CircleShape).border(1.5.dp, Color(0xFFCCCCCC), CircleShape))
                Spacer(Modifier.width(10.dp))
                Text(lab, color = Color(0xFF1A1A1A), fontSize = 15.sp)
            }
        }
    }
}
