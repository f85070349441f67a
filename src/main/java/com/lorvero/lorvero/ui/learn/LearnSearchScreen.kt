/*
 * Runs a search screen that queries learning items as the user types, shows the matches grouped by
 * course, and opens a quick-practice sheet for a tapped match. Each change to the query restarts a
 * debounced effect, which calls LearnService.searchItems and writes the hits, searching and
 * searched state. The hits are regrouped into ordered pairs of label and list, which the lazy list
 * renders through SearchHitRow. A separate one-shot effect loads the pronunciation threshold from
 * LearnService.home. Tapping a row sets selected, which composes LearnQuickPracticeSheet until its
 * close callback clears it.
 */
package com.lorvero.lorvero.ui.learn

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.contrib.FeatureCreditBadge
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

// 搜索词条:按课程分组列出命中结果,点中后打开快速练习浮层。

@Composable
fun LearnSearchScreen(
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    onOpenUser: (Int) -> Unit = {},
) {
    // Starts at 40 and is replaced only when the home call succeeds, so any failure leaves 40 as
    // the value handed to the practice sheet.
    var threshold by remember { mutableIntStateOf(40) }

    // Keyed on Unit, so this runs once when the screen enters composition; a failed call is
    // ignored and leaves the default.
    LaunchedEffect(Unit) {
        runCatching { LearnService.home(Graph.auth.validAccessToken()) }
            .onSuccess { threshold = it.pronunciationThreshold }
    }

    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf(emptyList<LearnSearchHit>()) }
    var searching by remember { mutableStateOf(false) }
    var searched by remember { mutableStateOf(false) }
    // 命中后本屏打开快速练习浮层
    var selected by remember { mutableStateOf<LearnSearchHit?>(null) }
    val requester = remember { FocusRequester() }

    // Compose cancels the running block whenever query changes, so the delay below acts as a
    // debounce. For example, typing "na" and then "nao" within 300 ms cancels the first run before
    // it sends anything, and only "nao" reaches the service.
    LaunchedEffect(query) {
        val clean = query.trim()
        // A query of only spaces counts as empty. It clears the hits and resets searched, so the
        // first hint shows again instead of the "not found" text.
        if (clean.isEmpty()) {
            hits = emptyList(); searched = false; searching = false
            return@LaunchedEffect
        }
        delay(300)                     // 输入去抖
        searching = true
        // Old hits are not cleared before the call, so earlier results stay on screen while a
        // refined search is running.
        hits = runCatching { LearnService.searchItems(clean, Graph.auth.validAccessToken()) }
            .getOrElse { if (it is CancellationException) throw it; emptyList() }
        searched = true
        searching = false
    }

    // Runs once on entry, so the keyboard target is the text field without a tap.
    LaunchedEffect(Unit) { requester.requestFocus() }   // 进入即聚焦输入框

    // Recomputed only when hits changes. For example, hits with course titles A, B, A give [(A,
    // [h1, h3]), (B, [h2])], keeping the order in which each title first appears.
    val groups = remember(hits) {
        val labels = mutableListOf<String>()
        val byLabel = linkedMapOf<String, MutableList<LearnSearchHit>>()
        for (hit in hits) {
            // Records a title only the first time it is seen, so labels keeps first-appearance
            // order with no duplicates.
            if (hit.courseTitle !in byLabel) labels += hit.courseTitle
            byLabel.getOrPut(hit.courseTitle) { mutableListOf() } += hit
        }
        // For example, "Level 1 · Greetings" is shown as "Greetings". "Basics·" has nothing after
        // the dot, so it keeps its whole title.
        labels.map { label ->
            // 课程名取最后一个「·」之后的部分;为空时保持原名
            label.substringAfterLast("·").trim().ifEmpty { label } to byLabel[label].orEmpty()
        }
    }

    Column(
        Modifier.fillMaxSize().background(LearnColor.page).statusBarsPadding(),
    ) {
        // ── 搜索栏 ──
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.Filled.ArrowBack, "返回") }
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(50))
                    .background(Color.White).padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Search, null, Modifier.size(16.dp), tint = Color(0xFF999999))
                Spacer(Modifier.width(7.dp))
                Box(Modifier.weight(1f)) {
                    if (query.isEmpty()) Text("搜葡语或中文,不用打重音符号",
                        color = Color(0xFFAEAEB2), fontSize = 14.sp)
                    BasicTextField(
                        query, { query = it },
                        textStyle = TextStyle(Color(0xFF1A1A1A), 15.sp),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.None,
                            autoCorrectEnabled = false),
                        modifier = Modifier.fillMaxWidth().focusRequester(requester),
                    )
                }
                if (query.isNotEmpty()) {
                    Icon(Icons.Filled.Close, "清空", Modifier.size(16.dp)
                        .clickable { query = "" }, tint = Color(0xFFAEAEB2))
                }
            }
        }

        // ── 结果/空态 ──
        when {
            // The spinner replaces the body only while nothing is shown yet; a search that refines
            // existing results keeps the old list until the new hits arrive.
            searching && hits.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = LearnColor.brand)
            }
            // searched tells "no matches" apart from "nothing searched yet", which picks both the
            // icon and the message below.
            hits.isEmpty() -> {
                Column(Modifier.fillMaxSize().padding(horizontal = 30.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center) {
                    Icon(
                        if (searched) Icons.Filled.HelpOutline else Icons.Filled.Search,
                        null, Modifier.size(34.dp), tint = Color(0xFFCCCCCC))
                    Spacer(Modifier.height(10.dp))
                    Text(
                        if (searched) "没找到,换个词试试"
                        else "输葡语或中文都行\n重音不用管:nao 也能搜到 não",
                        color = Color(0xFF999999), fontSize = 14.sp,
                        textAlign = TextAlign.Center)
                    // This bottom spacer pushes the centred block upward, above the true centre.
                    Spacer(Modifier.height(80.dp))
                }
            }
            else -> {
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    // Gets a fixed key so it is not confused with the group items that follow.
                    item("credit") {
                        Spacer(Modifier.height(8.dp))
                        FeatureCreditBadge("learn.search", onOpenUser)
                    }
                    // Every list holds at least one hit, because a group is created only by adding
                    // a hit to it. So list.first() in the key below cannot fail.
                    for ((label, list) in groups) {
                        // Keyed by the group's full course title: two titles may share the part shown.
                        item("g-${list.first().courseTitle}") {
                            Column {
                                Text(label, color = Color(0xFF999999), fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(start = 4.dp, top = 14.dp,
                                        bottom = 6.dp))
                                Surface(Modifier.fillMaxWidth(), color = Color.White,
                                    shape = RoundedCornerShape(16.dp)) {
                                    Column {
                                        list.forEachIndexed { i, hit ->
                                            SearchHitRow(hit, onClick = { selected = hit })
                                            // Draws a thin divider only between rows, never after
                                            // the last one.
                                            if (i < list.lastIndex) Box(
                                                Modifier.fillMaxWidth().padding(start = 16.dp)
                                                    .height(0.6.dp).background(Color(0xFFF2F2F2)))
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Trailing space so the last card does not sit against the bottom edge.
                    item { Spacer(Modifier.height(34.dp)) }
                }
            }
        }
    }

    // The sheet stays composed while selected is non-null and gets a one-item list starting at
    // index 0. The flags come from courseKind: "letters" sets spell; any kind except letters and
    // phonics sets the sixth argument; numbers, words and scene set noAudio; scene passes 2 where
    // every other kind passes 1.
    selected?.let { hit ->
        val spell = hit.courseKind == "letters"
        val noAudio = hit.courseKind in listOf("numbers", "words", "scene")
        LearnQuickPracticeSheet(
            listOf(hit.item),
            0,
            threshold,
            { _, item -> favHeadlineText(item, hit.courseKind) },
            spell,
            hit.courseKind !in listOf("letters", "phonics"),
            noAudio,
            if (hit.courseKind == "scene") 2 else 1,
            onClose = { selected = null }, onNeedLogin = onNeedLogin,
        )
    }
}

/**
 * Shows one tappable match: the headline text, a line of course context under it, and a short
 * trailing label on the right.
 */
@Composable
private fun SearchHitRow(hit: LearnSearchHit, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(favHeadlineText(hit.item, hit.courseKind), color = Color(0xFF1A1A1A),
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // Adds the group and separator only when groupZh is non-empty, so a missing group
            // never leaves a leading " · ".
            Text(
                if (hit.groupZh.isEmpty()) hit.unitTitle else "${hit.groupZh} · ${hit.unitTitle}",
                color = Color(0xFFAEAEB2), fontSize = 11.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(4.dp))
        // Letter items show their Portuguese prompt after "读作", and every other kind shows the
        // Chinese gloss. Both are cut to one line.
        Text(
            if (hit.courseKind == "letters") "读作 ${hit.item.promptPt}" else hit.item.glossZh,
            color = Color(0xFF999999), fontSize = 13.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
    }
}
