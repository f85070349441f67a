/*
 * Renders one course's unit list. A LaunchedEffect fetches the course with a fresh access token
 * and stores the response in Compose state. From that state the screen shows a spinner, an error
 * message, an empty placeholder or a LazyColumn. groupUnits splits the units into consecutive runs
 * by groupZh. The list then builds a header, the unit rows and, for letters, phonics and numbers
 * courses, a review card for each run, with unit numbers counting on across all groups through one
 * counter. Chart entry rows and the floating Q&A button depend only on courseKind, and every
 * navigation goes back to the caller through the lambda parameters.
 */
package com.lorvero.lorvero.ui.learn

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph

/**
 * 课程页:顶部栏显示课程标题与已掌握/总节数。
 * 单元按 group_zh 连续分组,>=2 单元的组才显示组标题;
 * 字母/拼读/数字课每组之后放一张 AI 复习卡,整组掌握后解锁。
 * 加载失败时显示错误信息。
 */
@Composable
fun LearnCourseScreen(
    courseId: Int,
    courseTitle: String, // 兜底标题,接口返回非空 courseTitle 时以其为准
    onBack: () -> Unit,
    onOpenUnit: (unitId: Int, kind: String) -> Unit,
    onOpenGroupReview: (courseId: Int, groupZh: String) -> Unit,
    onOpenAlphabet: (unitId: Int) -> Unit = {},
    onOpenPhonicsChart: () -> Unit = {},
    onOpenNumbersChart: () -> Unit = {},
    onOpenWordsChart: () -> Unit = {},
    onOpenSceneChart: () -> Unit = {},
) {
    // resp is only replaced on a successful load and is never cleared, so after a failed reload
    // the previous response stays in place.
    var resp by remember { mutableStateOf<LearnCourseResp?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Set only on failure, and never reset by a later load; the error view shows it only while
    // resp is still null.
    var errorText by remember { mutableStateOf<String?>(null) }

    val context = LocalContext.current
    // Keyed on courseId, so the fetch restarts whenever the id changes, cancelling any request
    // still running, and otherwise runs once for this screen.
    LaunchedEffect(courseId) {
        loading = true
        // runCatching wraps both the token lookup and the request, so a failure in either ends in
        // errorText; a null exception message falls back to the generic text.
        runCatching {
            val token = Graph.auth.validAccessToken()
            LearnService.course(courseId, token = token)
        }
            .onSuccess { resp = it }
            .onFailure { e -> errorText = e.message ?: "加载失败" }
        // Runs after either outcome, so the spinner clears whether the load succeeded or failed.
        loading = false
    }

    // The outer Box lets the floating Q&A button, added after the Column, draw on top of the list.
    Box(Modifier.fillMaxSize()) {
    Column(
        modifier = Modifier.fillMaxSize().background(LearnColor.page).statusBarsPadding(),
    ) {
        // 顶部栏:返回 + 标题 + 已掌握/总节数
        Box(Modifier.fillMaxWidth().height(48.dp)) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
            // An empty title from the server counts as missing, so the caller's courseTitle is
            // used instead.
            Text(
                text = resp?.courseTitle?.takeIf { it.isNotEmpty() } ?: courseTitle,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center),
            )
            // The counter appears only once a response exists. A unit counts as done by its
            // allMastered flag, not by its item progress; for example, 5 units with 2 flagged
            // shows "2/5 节".
            resp?.let { r ->
                val mastered = r.units.count { it.allMastered }
                Text(
                    text = "$mastered/${r.units.size} 节",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color(0xFF999999),
                    modifier = Modifier.align(Alignment.CenterEnd),
                )
            }
        }

        when {
            // Branch order matters: loading wins over everything, the error text is used only when
            // no response was ever stored, and an empty unit list shows the placeholder instead of
            // an empty list.
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = LearnColor.brand)
            }
            errorText != null && resp == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(errorText ?: "", fontSize = 14.sp, color = Color(0xFF999999))
            }
            // Past this branch any non-null resp has at least one unit; a null resp falls through
            // to resp?.let and draws nothing.
            resp?.units?.isEmpty() == true -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.HourglassEmpty, contentDescription = null, modifier = Modifier.size(36.dp), tint = Color(0xFFCCCCCC))
                    Spacer(Modifier.height(8.dp))
                    Text("内容筹备中，敬请期待", fontSize = 14.sp, color = Color(0xFF999999))
                }
            }
            else -> resp?.let { r ->
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
                ) {
                    item { Spacer(Modifier.height(12.dp)) }
                    // Each courseKind gets at most one chart entry at the top. The letters entry
                    // opens the alphabet chart with the first unit's id, and the isNotEmpty check
                    // keeps first() from throwing.
                    if (r.courseKind == "letters" && r.units.isNotEmpty()) {
                        item {
                            ChartEntryRow(
                                title = "字母表速览挂图",
                                subtitle = "点字母就能听 · 可跟读评分,不计小节进度",
                                glyph = "Aa",
                                onClick = { onOpenAlphabet(r.units.first().id) },
                            )
                            Spacer(Modifier.height(10.dp))
                        }
                    }
                    // The phonics, numbers, words and scene entries pass no argument; a courseKind
                    // that matches none of the five strings gets no chart row.
                    if (r.courseKind == "phonics") {
                        item {
                            ChartEntryRow(
                                title = "拼读速览挂图",
                                subtitle = "点音节就能听 · 整行连读,不计小节进度",
                                glyph = "ba",
                                onClick = { onOpenPhonicsChart() },
                            )
                            Spacer(Modifier.height(10.dp))
                        }
                    }
                    if (r.courseKind == "numbers") {
                        item {
                            ChartEntryRow(
                                title = "数字/时间速览挂图",
                                subtitle = "点单词就能听 · 可跟读评分,不计小节进度",
                                glyph = "12",
                                onClick = { onOpenNumbersChart() },
                            )
                            Spacer(Modifier.height(10.dp))
                        }
                    }
                    if (r.courseKind == "words") {
                        item {
                            ChartEntryRow(
                                title = "高频词速览挂图",
                                subtitle = "点单词就能听 · 可跟读评分,不计小节进度",
                                glyph = "eu",
                                onClick = { onOpenWordsChart() },
                            )
                            Spacer(Modifier.height(10.dp))
                        }
                    }
                    if (r.courseKind == "scene") {
                        item {
                            ChartEntryRow(
                                title = "场景实战速览挂图",
                                subtitle = "点句子就能听 · 可跟读评分,不计小节进度",
                                glyph = "Oi",
                                onClick = { onOpenSceneChart() },
                            )
                            Spacer(Modifier.height(10.dp))
                        }
                    }
                    // Grouping and numbering run while the LazyColumn content lambda builds the
                    // items, not inside the item lambdas, so globalIndex starts again from 0 on
                    // each rebuild.
                    val groups = groupUnits(r.units)
                    var globalIndex = 0
                    groups.forEach { g ->
                        g.title?.let { zh ->
                            item {
                                Text(
                                    text = zh,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = Color(0xFF999999),
                                    modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
                                )
                            }
                        }
                        // Pairs each unit with its course-wide position so numbers continue across
                        // groups. Example: group sizes 1 and 3 give indices 0, then 1, 2, 3, shown
                        // as 1, then 2, 3, 4.
                        val indexed = g.units.map { u -> val i = globalIndex; globalIndex++; u to i }
                        unitItems(indexed, r, onOpenUnit)
                        // 字母/拼读/数字课每组后放一张 AI 复习卡,整组掌握后解锁
                        if (r.courseKind in listOf("letters", "phonics", "numbers")) {
                            // A single-unit group is keyed by its id, so unit 7 alone gives "u7";
                            // a larger group is keyed by its groupZh, which every unit in the
                            // group shares.
                            item {
                                val key = if (g.units.size == 1) "u${g.units[0].id}"
                                          else (g.units.first().groupZh ?: "")
                                // Unlocking needs every unit in the group mastered. The card stays
                                // clickable either way, and the flag changes only its icon and
                                // text.
                                val unlocked = g.units.all { it.allMastered }
                                GroupReviewCard(
                                    unlockedPreview = unlocked,
                                    onClick = { onOpenGroupReview(courseId, key) },
                                )
                                Spacer(Modifier.height(10.dp))
                            }
                        }
                    }
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
    // 问答浮按钮:字母/拼读课不显示
    resp?.let { r ->
        if (r.courseKind != "letters" && r.courseKind != "phonics") {
            // Shown only after a response has loaded and only for kinds other than letters and
            // phonics. Its lambda shows a short "please log in" toast using the context captured
            // at the top.
            LearnQaFloatingButton(null) {
                Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
            }
        }
    }
    }
}

/** 一组单元及其标题(标题可为空)。 */
private data class UnitGroup(val title: String?, val units: List<LearnUnit>)

/** Lists the course's units, each row followed by a small gap. */
private fun LazyListScope.unitItems(
    rows: List<Pair<LearnUnit, Int>>,
    resp: LearnCourseResp,
    onOpenUnit: (Int, String) -> Unit,
) {
    /**
     * Each pair splits into the unit and its course-wide index, named state here, which UnitRow
     * shows as index + 1. The click passes the course's kind, not a per-unit kind.
     */
    items(rows) { (unit, state) ->
        UnitRow(unit, state, { onOpenUnit(unit.id, resp.courseKind) })
        Spacer(Modifier.height(10.dp))
    }
}

/** 单元按 group_zh 连续分组;>=2 单元的组才显示组标题 */
private fun groupUnits(units: List<LearnUnit>): List<UnitGroup> {
    // Scans runs of equal groupZh: j moves past every neighbour that matches units[i], then i
    // jumps to j, so each unit lands in exactly one group. Only adjacent units merge. Example:
    // groupZh A, A, B, null, A gives [A, A] titled A, then [B], [null] and [A], all untitled
    // because each is a single unit or has no name.
    val result = ArrayList<UnitGroup>()
    var i = 0
    while (i < units.size) {
        val zh = units[i].groupZh
        var j = i
        // The comparison uses ==, so consecutive null groupZh values also merge into one run, and
        // that run gets no title.
        while (j < units.size && units[j].groupZh == zh) j++
        val slice = units.subList(i, j)
        // subList returns views over the input list, so each group reads the caller's list rather
        // than a copy.
        result.add(UnitGroup(title = if (zh.isNullOrEmpty() || slice.size < 2) null else zh, units = slice))
        i = j
    }
    return result
}

/**
 * Draws the review card in two looks: unlocked has a brand-tinted circle with a mic, locked has a
 * grey circle with a lock and a hint to finish the group. The click handler is attached in both.
 */
@Composable
private fun GroupReviewCard(unlockedPreview: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(if (unlockedPreview) LearnColor.brand.copy(alpha = 0.12f) else Color(0xFFE5E5E5)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (unlockedPreview) Icons.Filled.Mic else Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (unlockedPreview) LearnColor.brand else Color(0xFF999999),
            )
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column the leftover width, which pushes the arrow to the right
        // edge. maxLines = 1 keeps either subtitle on one line.
        Column(Modifier.weight(1f)) {
            Text("AI 一对一学习复习", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF1A1A1A))
            Text(
                if (unlockedPreview) "抽查薄弱点 + 情景对话，巩固刚学的内容" else "完成这组全部小节后解锁",
                fontSize = 12.sp,
                color = Color(0xFF999999),
                maxLines = 1,
            )
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color(0xFFCCCCCC))
    }
}

/**
 * One unit's row: a progress ring holding either a check or the 1-based number, then the title, an
 * optional subtitle, an items-done counter, and a replay or play icon.
 */
@Composable
private fun UnitRow(unit: LearnUnit, index: Int, onClick: () -> Unit) {
    // Mastery comes from allMastered alone, so the check and green ring can show even when
    // itemsDone is below itemsTotal.
    val mastered = unit.allMastered
    // The zero guard avoids a 0/0 NaN. Example: 3 of 4 items gives 0.75, and a total of 0 gives 0.
    val progress = if (unit.itemsTotal > 0) unit.itemsDone.toFloat() / unit.itemsTotal.toFloat() else 0f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LearnRing(
            progress,
            44.dp,
            Color(0xFFF0F0F0),
            if (mastered) LearnColor.good else LearnColor.brand,
        ) {
            // A mastered unit hides its number behind the check, so numbers appear only on rows
            // still in progress.
            if (mastered) {
                Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = LearnColor.good)
            } else {
                Text("${index + 1}", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = LearnColor.brand)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(unit.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF333333))
            // isNullOrEmpty also smart-casts subtitle to non-null for the Text below, so a blank
            // subtitle takes no space.
            if (!unit.subtitle.isNullOrEmpty()) {
                Text(unit.subtitle, fontSize = 12.sp, color = Color(0xFF999999))
            }
            Text(
                text = "${unit.itemsDone}/${unit.itemsTotal} 个音",
                fontSize = 11.sp,
                color = Color(0xFFBBBBBB),
            )
        }
        // Refresh marks a finished unit that can be replayed; PlayArrow in the brand color marks
        // one still to do.
        Icon(
            if (mastered) Icons.Filled.Refresh else Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (mastered) Color(0xFF999999) else LearnColor.brand,
        )
    }
}

/** 速览挂图入口:渐变徽章 + 标题 + 说明 */
@Composable
private fun ChartEntryRow(title: String, subtitle: String, glyph: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge fills a rounded square with a linear gradient from the brand color to the
        // accent color, and shows the glyph in white on top.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Brush.linearGradient(listOf(LearnColor.brand, LearnColor.accent))),
            contentAlignment = Alignment.Center,
        ) {
            Text(glyph, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The subtitle is limited to one line, so a long description is cut off on narrow
            // screens instead of wrapping.
            Text(subtitle, fontSize = 12.sp, color = Color(0xFF999999), maxLines = 1)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null,
            modifier = Modifier.size(20.dp), tint = Color(0xFFBBBBBB))
    }
}
