/*
 * Renders the learning home page: a header with back, search and strictness buttons over a body
 * that is either an error view with a retry link, a spinner, or a lazy list. Which body appears
 * depends on the load result and the error text. LearnHomeScreen owns four remembered states
 * (response, error text, defect count and refreshing flag) and hands them to refreshLearnHome,
 * which wraps loadLearnHome. That load runs from a LaunchedEffect keyed on the user id and again
 * from the retry link. loadLearnHome writes the response first and then starts the defect count as
 * a separate coroutine in the screen's scope, so the list can appear before that count arrives.
 * Every tap in the list goes out through the screen's callbacks.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import com.lorvero.lorvero.ui.contrib.FeatureCreditBadge
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 学习首页的固定图标与列表间距。
private val homeBackIcon: @Composable () -> Unit = @Composable {
    // The black tint is explicit, so unlike the other back arrows this one ignores the
    // container's content color.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        modifier = Modifier.size(22.dp),
        tint = Color.Black,
    )
}

/**
 * Search icon for the header button that calls onOpenSearch; like the other header icons, it has a
 * fixed black tint.
 */
private val homeSearchIcon: @Composable () -> Unit = @Composable {
    // Search and Tune are icon-only, so their contentDescription strings are the only labels
    // accessibility services can announce.
    Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = "搜索学习内容",
        modifier = Modifier.size(20.dp),
        tint = Color.Black,
    )
}

private val homeTuneIcon: @Composable () -> Unit = @Composable {
    // Tune icon for the header button that calls onOpenStrictness; its label names the
    // pronunciation standard that button opens.
    Icon(
        imageVector = Icons.Filled.Tune,
        contentDescription = "发音判定标准",
        modifier = Modifier.size(20.dp),
        tint = Color.Black,
    )
}

/**
 * Each spacer is a whole lazy item, so it counts toward the list's item indices. The 10dp and
 * 14dp gaps are fixed and do not come from the item contents.
 */
private val homeSpacer10: @Composable LazyItemScope.() -> Unit = @Composable {
    // Used between most home sections, such as the stats card, the resume card and the entry row
    // pair.
    Spacer(Modifier.height(10.dp))
}

/**
 * The one larger gap, which sets the two entry rows apart from the course heading.
 */
private val homeSpacer14: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(Modifier.height(14.dp))
}

/** 拉取首页概览；登录时另取错词本条数。失败时写入 errorText。 */
internal suspend fun loadLearnHome(
    errorText: MutableState<String>,
    scope: CoroutineScope,
    defectCount: MutableState<Int>,
    resp: MutableState<LearnHomeResp?>,
) {
    // Any exception from the token lookup or the home request lands in onFailure. resp is written
    // only after LearnService.home returns, so a failed reload keeps whatever response was already
    // shown.
    runCatching {
        val token = Graph.auth.validAccessToken()
        resp.value = LearnService.home(token)
        // Cleared after a success, so a message from an earlier failed attempt does not stay in
        // errorText.
        errorText.value = ""
        // The count loads beside the page; without a token there is no defect list.
        if (token != null) scope.launch { runCatching { defectCount.value = LearnService.defects(token).size }.onFailure { defectCount.value = 0 } }
        else defectCount.value = 0
    }.onFailure {
        // Cancellation is rethrown rather than shown, so a restarted or cancelled effect ends
        // normally and writes no message.
        if (it is CancellationException) throw it
        // A failure with no message falls back to the generic text, so errorText is never empty
        // after a failure; the error view relies on that.
        errorText.value = it.message ?: "加载失败"
    }
}

/** Sets the refreshing flag, re-runs the load, then clears the flag. */
internal suspend fun refreshLearnHome(
    refreshing: MutableState<Boolean>,
    errorText: MutableState<String>,
    scope: CoroutineScope,
    defectCount: MutableState<Int>,
    resp: MutableState<LearnHomeResp?>,
) {
    // The flag stays up for the whole load and is cleared only once loadLearnHome returns.
    refreshing.value = true
    // The defect-count job started inside is not awaited, so the flag can drop before that count
    // has arrived.
    loadLearnHome(errorText, scope, defectCount, resp)
    // Cleared after both success and a caught failure, which enables the retry link again.
    refreshing.value = false
}

/**
 * 学习首页：学习数据、继续上次、入学小测提示、错词本与收藏入口、课程列表。
 */
@Composable
fun LearnHomeScreen(
    onBack: () -> Unit,
    onOpenCourse: (courseId: Int, kind: String, title: String) -> Unit,
    onOpenStrictness: () -> Unit,
    onOpenSurvey: () -> Unit,
    onOpenDefects: () -> Unit,
    onOpenFavorites: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenUser: (Int) -> Unit,
    onOpenInvite: () -> Unit,
) {
    // This scope belongs to the screen rather than to the effect, so the defect-count job keeps
    // running when the effect restarts on a user change.
    val scope = rememberCoroutineScope()
    // Null means no load has succeeded yet, and that null is what selects the spinner or the error
    // view below.
    val resp = remember { mutableStateOf<LearnHomeResp?>(null) }
    val errorText = remember { mutableStateOf("") }
    // Starts at 0, so the defect entry shows 0 until the separate count request finishes or fails.
    val defectCount = remember { mutableStateOf(0) }
    // Set for the length of a refresh; the retry link is disabled while it is true, so repeated
    // taps cannot start overlapping loads.
    val refreshing = remember { mutableStateOf(false) }
    // Collected as state, so a sign-in or sign-out recomposes the screen and changes the key of
    // the effect below.
    val user by Graph.auth.user.collectAsState()
    // Reloads when the signed-in user changes, so stats and the defect count follow the login.
    LaunchedEffect(user?.id) { refreshLearnHome(refreshing, errorText, scope, defectCount, resp) }

    Column(Modifier.fillMaxSize().background(LearnColor.page).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { homeBackIcon() }
            // weight(1f) gives the title the leftover width, which pushes the two action buttons
            // to the right edge.
            Text("学葡语", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onOpenSearch) { homeSearchIcon() }
            IconButton(onClick = onOpenStrictness) { homeTuneIcon() }
        }
        // Read once into a local, so the non-null smart cast holds inside the list builder.
        val r = resp.value
        when {
            // The error view appears only while nothing has loaded. After one success, a later
            // failure keeps the old list and its message is not shown.
            r == null && errorText.value.isNotEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(errorText.value, fontSize = 14.sp, color = Color(0xFF999999))
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "重试", color = LearnColor.brand, fontSize = 14.sp,
                        modifier = Modifier.clickable(enabled = !refreshing.value) {
                            // Launched in the screen scope from the click; the enabled flag above
                            // blocks a second tap while this refresh runs.
                            scope.launch { refreshLearnHome(refreshing, errorText, scope, defectCount, resp) }
                        },
                    )
                }
            }
            // A null response with an empty error is the first load still in flight.
            r == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = LearnColor.brand)
            }
            else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
                item(content = homeSpacer10)
                item { LearnStatsCard(r.stats) }
                // The placement-test prompt and the gap before it are added only when the response
                // sets needsSurvey.
                if (r.needsSurvey) {
                    item(content = homeSpacer10)
                    item {
                        HomeEntryRow("入学小测", "花 1 分钟告诉我们你的基础，推荐从哪里开始", LearnColor.brand, onOpenSurvey)
                    }
                }
                // The resume card and its spacer are emitted only when the response carries a
                // resume block.
                r.resume?.let { res ->
                    item(content = homeSpacer10)
                    item {
                        // The course kind comes from the course list, since the resume block only
                        // names the course.
                        val kind = r.courses.firstOrNull { it.id == res.courseId }?.kind ?: ""
                        // When the resumed course is not in the course list, kind falls back to an
                        // empty string, and that empty kind is still passed to onOpenCourse.
                        LearnCard(PaddingValues(14.dp), Modifier.clickable { onOpenCourse(res.courseId, kind, res.courseTitle) }) {
                            Text("继续学习", fontSize = 12.sp, color = Color(0xFF999999))
                            Spacer(Modifier.height(4.dp))
                            Text(res.unitTitle, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1A1A1A))
                            Text("${res.courseTitle} · ${res.done}/${res.total}", fontSize = 12.sp, color = Color(0xFF999999))
                            Spacer(Modifier.height(8.dp))
                            // Guarded against a zero total. With done 3 and total 12 the bar gets
                            // 0.25; a total of 0 gives 0 instead of a NaN from the float division.
                            LearnProgressBar(if (res.total > 0) res.done.toFloat() / res.total else 0f)
                        }
                    }
                }
                item(content = homeSpacer10)
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Both entries get weight(1f), so they split the row evenly. The defect
                        // subtitle reads the separately loaded count, and the favorites subtitle
                        // reads the stats in the response.
                        HomeEntryRow("发音错词本", "${defectCount.value} 个待巩固", LearnColor.accent, onOpenDefects, Modifier.weight(1f))
                        HomeEntryRow("我的收藏", "${r.stats.favorites} 个", LearnColor.gold, onOpenFavorites, Modifier.weight(1f))
                    }
                }
                item(content = homeSpacer14)
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("课程", fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // The credit badge is keyed by the fixed string learn.home, and taps on it
                        // go out through onOpenUser.
                        FeatureCreditBadge("learn.home", onOpenUser)
                    }
                }
                item(content = homeSpacer10)
                // Courses are emitted by index. Each row carries its own 10dp spacer inside the
                // same lazy item, so the last course also leaves a gap above the invite entry.
                items(r.courses.size) { index ->
                    val c = r.courses[index]
                    // Passes that course's id, kind and title on click.
                    CourseRow(course = c, onClick = { onOpenCourse(c.id, c.kind, c.title) })
                    Spacer(Modifier.height(10.dp))
                }
                item {
                    HomeEntryRow("邀请好友一起学", "一起打卡，互相督促", LearnColor.good, onOpenInvite)
                }
                // A 24dp bottom gap keeps the invite entry off the bottom edge when the list is
                // scrolled to its end.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

@Composable
private fun LearnStatsCard(s: LearnStats) {
    // Only vertical padding is set here; the horizontal spacing comes from SpaceEvenly spreading
    // the four cells across the full width.
    LearnCard(PaddingValues(vertical = 14.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            StatCell("${s.streak}", "连续天数")
            StatCell("${s.todayDone}", "今日已练")
            StatCell("${s.mastered}", "已掌握")
            StatCell("${s.xp}", "经验")
        }
    }
}

@Composable
private fun StatCell(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 20.sp, fontWeight = FontWeight.Black, color = LearnColor.brand)
        Text(label, fontSize = 11.sp, color = Color(0xFF999999))
    }
}

/**
 * Shared tappable entry with a colored dot, a title, a one-line subtitle and a trailing arrow. The
 * caller's modifier comes first, so a weight from a parent Row applies before the width fill.
 */
@Composable
private fun HomeEntryRow(title: String, subtitle: String, tint: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // clip comes before background and clickable, so both the white fill and the touch ripple
    // follow the rounded corners. Padding comes last, so the padded area is tappable too.
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
            .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 10dp box clipped with a 5dp radius draws a circle in the given tint.
        Box(Modifier.size(10.dp).clip(RoundedCornerShape(5.dp)).background(tint))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF1A1A1A))
            // maxLines = 1 keeps long subtitles, such as the survey hint, from making the row
            // taller.
            Text(subtitle, fontSize = 12.sp, color = Color(0xFF999999), maxLines = 1)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color(0xFFCCCCCC))
    }
}

/** 首页课程行：标题、副标题、进度与星级；完成的课程显示"已完成"。 */
@Composable
fun CourseRow(course: LearnCourse, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
            .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring uses the good color once the course is done and the brand color otherwise. Its
        // center shows the course icon, or the level number when the icon is null.
        LearnRing(course.progress, 44.dp, Color(0xFFF0F0F0), if (course.done) LearnColor.good else LearnColor.brand) {
            Text(course.icon ?: "${course.level}", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = LearnColor.brand)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(course.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF333333))
            // isNullOrEmpty lets the compiler treat subtitle as non-null inside the Text call.
            if (!course.subtitle.isNullOrEmpty()) Text(course.subtitle, fontSize = 12.sp, color = Color(0xFF999999), maxLines = 1)
            Text(
                if (course.done) "已完成" else "${course.itemsDone}/${course.itemsTotal}",
                fontSize = 11.sp, color = if (course.done) LearnColor.good else Color(0xFFBBBBBB),
            )
        }
        // coerceIn limits the count to between 0 and 3: a value of 5 draws three stars, and a
        // negative value draws none.
        repeat(course.stars.coerceIn(0, 3)) {
            Icon(Icons.Filled.Star, contentDescription = null, tint = LearnColor.gold, modifier = Modifier.size(14.dp))
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color(0xFFCCCCCC))
    }
}
