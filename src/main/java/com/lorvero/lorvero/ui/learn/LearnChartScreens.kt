/*
 * Builds the quick-reference chart screens: an alphabet grid, a phonics chart, and numbers, words
 * and scene charts that share CourseChartScreen. Each screen loads the pass mark and its content
 * in a launched effect, then starts an audio prefetch in a separate coroutine so the list appears
 * without waiting. Tapping a cell stores the tapped list and index in state, and that state opens
 * LearnQuickPracticeSheet; closing the sheet resets it. The top-level icon and spacer lambdas and
 * the small adapter classes give the lazy layouts fixed references to reuse.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon

/** 挂图格子的底色：已掌握偏绿，练过偏橙，未练透明（画在白底上）。 */
fun chartRowBg(item: LearnItem): Color = when {
    // mastered is checked first, so an item that is both mastered and practiced gets the green
    // tint.
    item.mastered -> LearnColor.good.copy(alpha = 0.12f)
    item.practiced -> LearnColor.accent.copy(alpha = 0.10f)
    else -> Color.Transparent
}

/** The learner's pass mark, from the home overview; 40 when it can't be read. */
private suspend fun chartThreshold(): Int =
    runCatching { LearnService.home(Graph.auth.validAccessToken()).pronunciationThreshold }.getOrDefault(40)

/** 挂图标题栏。 */
@Composable
private fun ChartTopBar(title: String, onBack: () -> Unit, backIcon: @Composable () -> Unit) {
    // A fixed 44 dp bar, with the back button before the title.
    Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each screen passes its own top-level icon lambda, so the slot gets the same reference on
        // every recomposition.
        IconButton(onClick = onBack) { backIcon() }
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Fills the available space and centres the spinner in the brand colour.
 */
@Composable
private fun ChartLoading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = LearnColor.brand) }
}

/** 一个可点的挂图格子：点一下即播放，同时打开跟读练习。 */
@Composable
private fun ChartCell(item: LearnItem, label: String, onClick: () -> Unit) {
    // The clip comes before both backgrounds, so the white base and the tint are both rounded. The
    // outer 4 dp vertical padding sits outside the clickable area, while the inner padding is
    // inside it.
    Column(
        Modifier.padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp)).background(Color.White).background(chartRowBg(item))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1A1A1A))
        // The gloss shows only when it is non-empty and differs from the label, which avoids
        // printing the same text twice.
        if (item.glossZh.isNotEmpty() && item.glossZh != label) Text(item.glossZh, fontSize = 11.sp, color = Color(0xFF999999), maxLines = 1)
    }
}

/**
 * 字母表速览挂图：按字母顺序的网格，点字母就能听，可跟读评分，不计小节进度。
 */
@Composable
fun LearnAlphabetScreen(unitId: Int, onBack: () -> Unit, onNeedLogin: () -> Unit) {
    val items = remember { mutableStateOf<List<LearnItem>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    // -1 means no sheet is open; any valid index opens one.
    val selected = remember { mutableStateOf(-1) }
    // The default of 40 applies until chartThreshold returns.
    val threshold = remember { mutableIntStateOf(40) }
    val scope = rememberCoroutineScope()
    // The threshold is fetched before the unit, so the sheet has a pass mark as soon as items
    // appear.
    LaunchedEffect(unitId) {
        threshold.intValue = chartThreshold()
        runCatching { LearnService.unit(unitId, Graph.auth.validAccessToken()) }.onSuccess {
            items.value = it.unit.items
            // The prefetch runs in the screen's scope rather than this effect, so loaded is set
            // without waiting for the audio.
            scope.launch { prefetchAlphabetAudio(items) }
        }
        // This is set after a failure as well, which gives an empty grid instead of an endless
        // spinner.
        loaded.value = true
    }
    Column(Modifier.fillMaxSize().background(LearnColor.page).statusBarsPadding()) {
        ChartTopBar("字母表速览挂图", onBack, backIconA)
        if (!loaded.value) ChartLoading()
        else {
            val list = items.value
            // Four fixed columns. The letter in each cell comes from its position in list.
            LazyVerticalGrid(
                GridCells.Fixed(4),
                Modifier.fillMaxSize().padding(horizontal = 12.dp),
                contentPadding = PaddingValues(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys are item ids, and the lazy grid requires each key to be unique. The
                // content-type adapter reports null for every cell.
                items(list.size, key = LearnAlphabetGridKey(list) { _, it -> it.id }, contentType = LearnAlphabetGridContentType(list)) { index ->
                    LearnAlphabetGridItem(index, list, selected)
                }
            }
        }
    }
    // The range check keeps a stale index from opening the sheet after items has been replaced
    // with a shorter list.
    if (selected.value >= 0 && selected.value < items.value.size) {
        LearnQuickPracticeSheet(
            items.value, selected.value, threshold.intValue,
            { i, _ -> 'A'.plus(i).toString() },
            true, false, false, 1,
            onClose = { selected.value = -1 }, onNeedLogin = onNeedLogin,
        )
    }
}

/** 拼读挂图的分区：每个单元一行，含空格的条目是整行连读。 */
private fun phonicsSections(course: LearnCourseResp): List<PhonicsChartSection> =
    course.units.groupBy { it.groupZh ?: course.courseTitle }.map { (title, units) ->
        PhonicsChartSection(title, units.map { u ->
            val combo = u.items.firstOrNull { ' ' in it.promptPt.trim() }
            // The combo is removed by identity, so only that exact item leaves the row. For
            // example, prompts "ba", "be" and "ba be" give the combo "ba be" and items ["ba",
            // "be"]. Units without groupZh are grouped under the course title.
            PhonicsChartRow(u.title, u.items.filter { it !== combo }, combo)
        })
    }

/**
 * 拼读速览挂图：拼读课的各行音节，点音节就能听，"整行连读"播放整行，可跟读评分。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LearnPhonicsChartScreen(onBack: () -> Unit, onNeedLogin: () -> Unit) {
    // Null means still loading. An empty list means the load failed or there is no phonics course.
    val sections = remember { mutableStateOf<List<PhonicsChartSection>?>(null) }
    // Holds the list the sheet works on and the tapped index; null hides the sheet.
    val practice = remember { mutableStateOf<Pair<List<LearnItem>, Int>?>(null) }
    val threshold = remember { mutableIntStateOf(40) }
    val scope = rememberCoroutineScope()
    // The player is remembered, so the same instance serves every "整行连读" tap.
    val player = remember { LearnPlayer() }
    // The Unit key makes this load run once per entry into the screen.
    LaunchedEffect(Unit) {
        runCatching {
            val token = Graph.auth.validAccessToken()
            val home = LearnService.home(token)
            // If home throws, the threshold stays at its default of 40.
            threshold.intValue = home.pronunciationThreshold
            // There is no course id on this route: the chart is built from the phonics course.
            val phonics = home.courses.firstOrNull { it.kind == "phonics" }
            // A missing phonics course gives an empty list, so the page shows no rows instead of a
            // spinner.
            if (phonics == null) emptyList() else phonicsSections(LearnService.course(phonics.id, token = token))
        }.onSuccess { s ->
            sections.value = s
            // Gathers the audio of every row item plus each combo. Null URLs are dropped; empty
            // ones are kept.
            val urls = s.flatMap { it.rows }.flatMap { it.items + listOfNotNull(it.combo) }.mapNotNull { it.audioUrl }
            scope.launch { prefetchPhonicsAudio(urls) }
        }.onFailure { sections.value = emptyList() }
    }
    Column(Modifier.fillMaxSize().background(LearnColor.page).statusBarsPadding()) {
        ChartTopBar("拼读速览挂图", onBack, backIconB)
        val list = sections.value
        // The spinner shows only while sections is null.
        if (list == null) ChartLoading()
        else LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
            // Each section adds one header item followed by one item per row.
            list.forEach { section ->
                item { Text(section.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF999999), modifier = Modifier.padding(top = 12.dp, bottom = 6.dp)) }
                section.rows.forEach { row ->
                    item {
                        LearnCard(PaddingValues(12.dp), Modifier.padding(vertical = 4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(row.label, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                // The link shows only for rows that have a combo, and a combo
                                // without an audio URL plays nothing.
                                row.combo?.let { combo ->
                                    Text("整行连读", fontSize = 13.sp, color = LearnColor.brand, modifier = Modifier.clickable {
                                        combo.audioUrl?.let { player.play(it, scope) }
                                    })
                                }
                            }
                            // FlowRow wraps the syllable cells onto further lines when a row is
                            // too wide.
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The sheet receives the whole row's items and the tapped position
                                // within them.
                                row.items.forEachIndexed { i, item ->
                                    ChartCell(item, item.promptPt.uppercase()) { practice.value = row.items to i }
                                }
                            }
                        }
                    }
                }
            }
            // A trailing gap after the last row, from a top-level lambda so the reference stays
            // the same.
            item(content = itemSpacerA)
        }
    }
    // The sheet stays while practice is non-null; onClose clears it.
    practice.value?.let { (items, i) ->
        LearnQuickPracticeSheet(
            items, i, threshold.intValue, { _, it -> favHeadlineText(it, "phonics") },
            false, false, false, 1,
            onClose = { practice.value = null }, onNeedLogin = onNeedLogin,
        )
    }
}

/**
 * 数字 / 高频词 / 场景三种课程挂图的共用列表：按单元分组，点条目就能听，可跟读评分。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CourseChartScreen(
    title: String,
    courseId: Int,
    kind: String,
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    backIcon: @Composable () -> Unit,
    footer: @Composable LazyItemScope.() -> Unit,
    prefetch: suspend (LearnCourseResp) -> Unit,
) {
    // Null means loading. Both a loaded course and the empty substitute used on failure leave the
    // loading state.
    val course = remember { mutableStateOf<LearnCourseResp?>(null) }
    val practice = remember { mutableStateOf<Pair<List<LearnItem>, Int>?>(null) }
    val threshold = remember { mutableIntStateOf(40) }
    val scope = rememberCoroutineScope()
    // The threshold is read first. Then the course is fetched with the current token.
    LaunchedEffect(courseId) {
        threshold.intValue = chartThreshold()
        // On failure a course with no units is built from courseId, kind and title, so the page
        // stops the spinner and shows nothing.
        runCatching { LearnService.course(courseId, token = Graph.auth.validAccessToken()) }.onSuccess {
            course.value = it
            // The kind-specific prefetch runs in the screen's scope, outside this effect.
            scope.launch { prefetch(it) }
        }.onFailure { course.value = LearnCourseResp(courseId, kind, title, null, emptyList()) }
    }
    Column(Modifier.fillMaxSize().background(LearnColor.page).statusBarsPadding()) {
        ChartTopBar(title, onBack, backIcon)
        val c = course.value
        if (c == null) ChartLoading()
        else LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
            // Each unit adds a title item followed by a single item that holds all its cells.
            c.units.forEach { u ->
                item { Text(u.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF999999), modifier = Modifier.padding(top = 12.dp, bottom = 6.dp)) }
                item {
                    // Scene items are full sentences, so each gets a whole row; other kinds flow
                    // side by side.
                    if (kind == "scene") {
                        // Sentences take a whole row each.
                        Column {
                            u.items.forEachIndexed { i, item ->
                                Box(Modifier.fillMaxWidth()) { ChartCell(item, item.promptPt) { practice.value = u.items to i } }
                            }
                        }
                    } else FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The practice state stores the unit's items with the tapped index, as in
                        // the scene branch.
                        u.items.forEachIndexed { i, item -> ChartCell(item, item.promptPt) { practice.value = u.items to i } }
                    }
                }
            }
            // The caller's footer lambda becomes the trailing list item.
            item(content = footer)
        }
    }
    practice.value?.let { (items, i) ->
        LearnQuickPracticeSheet(
            items, i, threshold.intValue, { _, it -> favHeadlineText(it, kind) },
            false, true, true, if (kind == "scene") 2 else 1,
            onClose = { practice.value = null }, onNeedLogin = onNeedLogin,
        )
    }
}

/** 数字/时间速览挂图。 */
@Composable
fun LearnNumbersChartScreen(courseId: Int, onBack: () -> Unit, onNeedLogin: () -> Unit) =
    CourseChartScreen("数字/时间速览挂图", courseId, "numbers", onBack, onNeedLogin, backIconC, itemSpacerB) { prefetchNumbersAudio(it) }

/** 高频词速览挂图。 */
@Composable
fun LearnWordsChartScreen(courseId: Int, onBack: () -> Unit, onNeedLogin: () -> Unit) =
    CourseChartScreen("高频词速览挂图", courseId, "words", onBack, onNeedLogin, backIconD, itemSpacerC) { prefetchWordsAudio(it) }

/** 场景实战速览挂图。 */
@Composable
fun LearnSceneChartScreen(courseId: Int, onBack: () -> Unit, onNeedLogin: () -> Unit) =
    CourseChartScreen("场景实战速览挂图", courseId, "scene", onBack, onNeedLogin, backIconD, itemSpacerD) { prefetchSceneAudio(it) }

/**
 * Renders one fixed-height 76 dp cell. Tapping it stores the cell's index, and that opens the
 * practice sheet.
 */
@Composable
private fun LazyGridItemScope.LearnAlphabetGridItem(
    index: Int,
    items: List<LearnItem>,
    selected: MutableState<Int>,
) {
    // The index must lie within items, or this lookup throws.
    val itemVal = items[index]
    // chartRowBg is drawn over white, so any transparency in it blends with white rather than what
    // is behind the cell.
    Column(
        modifier = Modifier
            .height(76.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .background(chartRowBg(itemVal))
            .clickable { selected.value = index },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The letter comes from the position, not the item. Index 0 gives 'A' and 2 gives 'C', so
        // items must be in alphabet order. Past index 25 this yields non-letter characters such as
        // '['.
        Text(
            text = 'A'.plus(index).toString(),
            fontSize = 28.sp,
            fontWeight = FontWeight.Black,
        )
        // The word under the letter is cut to one line with an ellipsis.
        Text(
            text = itemVal.promptPt,
            color = LearnColor.brand,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Adapts a key function that takes (index, item) to the index-only form the lazy grid expects.
 */
private class LearnAlphabetGridKey(
    private val items: List<LearnItem>,
    private val key: (Int, LearnItem) -> Any,
) : (Int) -> Any {
    /**
     * The item is looked up by position, so the key function sees the item drawn at that index.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

/**
 * Works the same way as LearnAlphabetGridKey, but produces grid spans.
 */
private class LearnAlphabetGridSpan(
    private val items: List<LearnItem>,
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int, LearnItem) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    /**
     * Adapts a per-item span function to the grid's (scope, index) form. An out-of-range index
     * throws on the lookup.
     */
    override fun invoke(
        spanScope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        index: Int,
    ): androidx.compose.foundation.lazy.grid.GridItemSpan = span(spanScope, index, items[index])
}

/**
 * Adapts the list to the grid's per-index content-type function.
 */
private class LearnAlphabetGridContentType(
    private val items: List<LearnItem>,
) : (Int) -> Any? {
    /**
     * Every cell reports null, so the grid treats all items as one reusable kind.
     */
    override fun invoke(index: Int): Any? {
        items[index] // bounds check; content type is always null
        return null
    }
}

/**
 * 后台预缓存字母表的录音：收集非空的 audioUrl 交给 LearnAudioCache 预取。
 */
internal suspend fun prefetchAlphabetAudio(items: MutableState<List<LearnItem>>) {
    // Items without a recording drop out here, both null and empty URLs, so only real URLs are
    // prefetched.
    val urls = items.value.mapNotNull { it.audioUrl }.filter { it.isNotEmpty() }
    // The prefetch is a suspend call, and callers start it in a separate coroutine so screen
    // loading doesn't wait for audio.
    LearnAudioCache.prefetch(urls)
}

/**
 * 后台预缓存数字表全部录音：汇总所有单元条目中非空的 audioUrl 交给 LearnAudioCache 预取。
 */
private suspend fun prefetchNumbersAudio(course: LearnCourseResp) {
    // Items are gathered from all units in unit order. Null or empty URLs are dropped before
    // prefetching.
    val urls = course.units.flatMap { it.items }.mapNotNull { it.audioUrl }.filter { it.isNotEmpty() }
    // Used as the numbers chart's prefetch, which CourseChartScreen starts once the course loads.
    LearnAudioCache.prefetch(urls)
}

/** 预缓存音素录音 URL。 */
private suspend fun prefetchPhonicsAudio(urls: List<String>) {
    // Unlike the other prefetchers, this one does no filtering, and empty strings reach the cache
    // as given.
    LearnAudioCache.prefetch(urls)
}

/** 预拉课程各单元条目中非空的音频地址。 */
suspend fun prefetchSceneAudio(resp: LearnCourseResp) {
    // Null and empty addresses are dropped here; duplicates are passed through unchanged.
    LearnAudioCache.prefetch(
        resp.units
            .flatMap { it.items }
            .mapNotNull { it.audioUrl }
            .filter { it.isNotEmpty() }
    )
}

/** 预拉课程各单元条目中非空的音频地址。 */
suspend fun prefetchWordsAudio(resp: LearnCourseResp) {
    // Null and empty addresses are dropped here; duplicates are passed through unchanged.
    LearnAudioCache.prefetch(
        resp.units
            .flatMap { it.items }
            .mapNotNull { it.audioUrl }
            .filter { it.isNotEmpty() }
    )
}

/**
 * Each lambda is one top-level instance, so every recomposition receives the same reference. This
 * spacer adds a 26 dp gap as a lazy list item.
 */
internal val itemSpacerA: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(26.dp))
}

/**
 * The second argument is the content description that accessibility services read aloud. The icon
 * is drawn at 22 dp.
 */
internal val backIconA: @Composable (() -> Unit) = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(22.dp))
}

/**
 * The same 22 dp arrow as backIconA, used by the phonics chart.
 */
internal val backIconB: @Composable (() -> Unit) = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(22.dp))
}

/**
 * The same 26 dp gap as itemSpacerA, used as the numbers chart's footer.
 */
internal val itemSpacerB: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(26.dp))
}

/**
 * The numbers chart's back icon.
 */
internal val backIconC: @Composable (() -> Unit) = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(22.dp))
}

/**
 * The words chart's footer gap.
 */
internal val itemSpacerC: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(26.dp))
}

/**
 * Both the words and scene charts pass this icon.
 */
internal val backIconD: @Composable (() -> Unit) = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(22.dp))
}

/**
 * The scene chart's footer gap.
 */
internal val itemSpacerD: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(26.dp))
}

/**
 * combo is nullable, so a row may have items without a combo.
 */
internal data class PhonicsChartRow(
    val label: String,
    val items: List<LearnItem>,
    val combo: LearnItem?,
)

/**
 * A titled group of PhonicsChartRow entries, visible only within this module.
 */
internal data class PhonicsChartSection(
    val title: String,
    val rows: List<PhonicsChartRow>,
)
