/*
 * Implements the learning favorites feature: a toggle pill shown on each learning item, and a
 * screen listing the favorited items grouped by course. The button and the screen both read the
 * shared id set in LearnFavStore, so what the button toggles decides which items the screen keeps.
 * The screen reloads the full course list whenever the signed-in user id changes. It then filters
 * that list down to the favorited items, and shows one course at a time, with tabs when there are
 * several. Tapping a row opens LearnQuickPracticeSheet over the screen, with that unit's favorited
 * items, the tapped index and the course kind, until the sheet closes.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.contrib.FeatureCreditBadge
import com.lorvero.lorvero.ui.forex.FXScrollUnderlineTabs
import kotlinx.coroutines.launch

/**
 * Whether the item's id is in LearnFavStore.ids picks the star, label and tint together. The click
 * launches toggleFavorite in this composable's own coroutine scope, so a toggle still running is
 * cancelled if the button leaves composition.
 */
@Composable
fun LearnFavButton(itemId: Int, onNeedLogin: () -> Unit) {
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { LearnFavStore.loadIfNeeded() }
    val faved = itemId in LearnFavStore.ids
    val tint = if (faved) LearnColor.gold else LearnColor.brand
    Row(
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(tint.copy(alpha = 0.09f))
            .clickable { scope.launch { toggleFavorite(itemId, onNeedLogin) } }
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (faved) Icons.Filled.Star else Icons.Filled.StarBorder,
            contentDescription = null,
            tint = tint, modifier = Modifier.size(15.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            if (faved) "已收藏" else "收藏", color = tint, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** 收藏里每条的主标题：
 *  字母课程显示去掉“字母”后的释义(为空时用原文),发音课程大写,其余显示原文。 */
fun favHeadlineText(item: LearnItem, courseKind: String): String = when (courseKind) {
    "letters" -> item.glossZh.replace("字母", "").trim().ifEmpty { item.promptPt }
    "phonics" -> item.promptPt.uppercase()
    else -> item.promptPt
}

/** 我的收藏:来源于各学习项的收藏按钮。按课程分组,点一行即弹练习。 */
@Composable
fun LearnFavoritesScreen(
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    onOpenUser: (Int) -> Unit = {},
) {
    // 发音阈值默认 40,拉到服务端值后更新。
    var threshold by remember { mutableIntStateOf(40) }
    // Runs once per screen entry. If the call fails, runCatching swallows the error and threshold
    // stays at 40.
    LaunchedEffect(Unit) {
        runCatching { LearnService.home(Graph.auth.validAccessToken()) }
            .onSuccess { threshold = it.pronunciationThreshold }
    }
    // 跟随登录用户:切换账号时重拉。
    val session by Graph.auth.user.collectAsState()
    // A null id means no user is signed in. It is also the key that restarts the loading effect
    // below.
    val uid = session?.id
    var courses by remember { mutableStateOf<List<LearnFavCourse>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var selected by remember { mutableIntStateOf(0) }
    // Holds the unit's shown items, the tapped index and the course kind. Null means the practice
    // sheet is closed.
    var quickPractice by remember { mutableStateOf<Triple<List<LearnItem>, Int, String>?>(null) }
    val scope = rememberCoroutineScope()

    // Restarts when uid changes and cancels the previous load. The courses loaded for the previous
    // user stay visible until the new list arrives.
    LaunchedEffect(uid) {
        // The spinner shows only when nothing is loaded yet. A reload over an existing list
        // happens without one.
        loading = courses.isEmpty()
        // Without a token, the effect stops loading and leaves courses unchanged.
        val t = Graph.auth.validAccessToken() ?: run { loading = false; return@LaunchedEffect }
        LearnFavStore.refresh()
        // On failure the previous courses are kept, and loading is still cleared below.
        runCatching { LearnService.favList(t) }.onSuccess {
            courses = it
            // This is launched in the screen scope, not the effect, so loading is cleared without
            // waiting for the prefetch. A user switch does not cancel it, but leaving the screen
            // does.
            scope.launch { prefetchCourseAudio(it) }   // 收藏列表静默预缓存
        }
        loading = false
    }

    // 只露出已收藏的条目,空单元和空课程不显示。
    val favCourses = courses.mapNotNull { c ->
        val units = c.units.mapNotNull { u ->
            val items = u.items.filter { it.id in LearnFavStore.ids }
            // The copy keeps only the favorited items of the unit. This filter runs again on every
            // recomposition.
            if (items.isEmpty()) null else u.copy(items = items)
        }
        // A course is dropped once none of its units still has a favorited item.
        if (units.isEmpty()) null else c.copy(units = units)
    }
    // Clamps a stale tab index without resetting selected. With 2 courses and selected = 2, index
    // 1 is shown. With no courses, the range is 0..0, so getOrNull returns null.
    val shown = favCourses.getOrNull(selected.coerceIn(0, (favCourses.size - 1).coerceAtLeast(0)))

    Column(Modifier.fillMaxSize().background(LearnColor.page).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { favBackIcon() }
            Text("我的收藏", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // The guard also protects coerceIn: an empty list would give the range 0..-1 and throw.
        if (favCourses.size > 1) {
            FXScrollUnderlineTabs(
                favCourses.mapIndexed { i, c -> favTabTitle(c) to i },
                selected.coerceIn(0, favCourses.lastIndex), onSelect = { selected = it },
            )
        }

        when {
            // Cases are checked in order: loading, then signed out, then no favorites. In the else
            // branch favCourses is non-empty, so shown is never null there.
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = LearnColor.brand)
            }
            uid == null -> FavEmptyState(
                "登录后就能收藏常用词句", showLogin = true, onLogin = onNeedLogin,
            )
            favCourses.isEmpty() -> FavEmptyState(
                "在学习或速览挂图里点(收藏)\n常用的词句会出现在这里", showLogin = false, onLogin = {},
            )
            else -> shown?.let { c ->
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    // The fixed key and the unit keys below must stay distinct. Unit ids must be
                    // unique within a course, or the lazy list rejects the duplicate keys.
                    item(key = "credit") { Spacer(Modifier.height(8.dp)); FeatureCreditBadge("learn.favorites", onOpenUser) }
                    c.units.forEach { unit ->
                        item(key = "c${c.id}-u${unit.id}") {
                            Column {
                                // The group name is prefixed only when it is present.
                                val head = if (!unit.groupZh.isNullOrEmpty())
                                    "${unit.groupZh} · ${unit.title}" else unit.title
                                Text(
                                    head, color = Color(0xFF999999), fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(start = 4.dp, top = 14.dp, bottom = 6.dp),
                                )
                                Surface(
                                    modifier = Modifier.fillMaxWidth(),
                                    color = Color.White, shape = RoundedCornerShape(16.dp),
                                ) {
                                    Column {
                                        unit.items.forEachIndexed { idx, item ->
                                            FavRow(item, c.kind) {
                                                // This passes the filtered list, so the practice
                                                // sheet pages only through this unit's favorites,
                                                // starting at the tapped row.
                                                quickPractice = Triple(unit.items, idx, c.kind)
                                            }
                                            // Dividers go between rows only, never after the last
                                            // row.
                                            if (idx < unit.items.lastIndex) {
                                                Box(
                                                    Modifier.fillMaxWidth().padding(start = 16.dp)
                                                        .height(0.6.dp).background(Color(0xFFF2F2F2)),
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    item { FavoritesFooter() }
                }
            }
        }
    }

    // Composed after the Column, so it draws over the screen. The flags follow from kind: "scene"
    // gives false, true, true and 2, "letters" gives true, false, false and 1, and "phonics" gives
    // false, false, false and 1.
    quickPractice?.let { (items, idx, kind) ->
        LearnQuickPracticeSheet(
            items, idx, threshold,
            { _, it -> favHeadlineText(it, kind) },
            kind == "letters",
            kind !in listOf("letters", "phonics"),
            kind in listOf("numbers", "words", "scene"),
            if (kind == "scene") 2 else 1,
            onClose = { quickPractice = null },
            onNeedLogin = onNeedLogin,
        )
    }
}

/** 返回图标（未着色，随 LocalContentColor）。 */
private val favBackIcon: @Composable () -> Unit = @Composable {
        // No tint is set, so the icon takes the color of its surrounding content.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(22.dp),
        )
    }

/**
 * Adds bottom space so the last card does not sit against the screen edge.
 */
private val FavoritesFooter: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(26.dp))
    }

/** 收藏按课程分组的 tab：只显示章节名，例如 40 音 · 五十音图 -> 五十音图。 */
private fun favTabTitle(course: LearnFavCourse): String {
    // With no "·", substringAfterLast returns the whole title. A title ending in "·" trims to
    // empty and falls back to the full title.
    return course.title.substringAfterLast("·").trim().ifEmpty { course.title }
}

/**
 * One tappable favorite row: the headline on the left, taking the remaining width, and a one-line
 * subtitle on the right. Both are cut off with an ellipsis.
 */
@Composable
private fun FavRow(item: LearnItem, kind: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For a letters item whose gloss is only "字母", the replace leaves an empty string, so the
        // headline shows promptPt.
        Text(
            favHeadlineText(item, kind), color = Color(0xFF1A1A1A), fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(4.dp))
        // The first matching case wins. Letters always show the promptPt reading, even when a
        // gloss exists. Other kinds show the gloss, then the IPA wrapped in slashes, then nothing.
        val sub = when {
            kind == "letters" -> "读作 ${item.promptPt}"
            item.glossZh.isNotEmpty() -> item.glossZh
            !item.ipa.isNullOrEmpty() -> "/${item.ipa}/"
            else -> ""
        }
        Text(
            sub, color = Color(0xFF999999), fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Centered star icon and message. The login pill appears only when showLogin is true and calls
 * onLogin when tapped.
 */
@Composable
private fun FavEmptyState(text: String, showLogin: Boolean, onLogin: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            Icons.Filled.StarBorder, contentDescription = null,
            tint = Color(0xFFCCCCCC), modifier = Modifier.size(36.dp),
        )
        Spacer(Modifier.height(12.dp))
        Text(text, color = Color(0xFF999999), fontSize = 14.sp, textAlign = TextAlign.Center)
        if (showLogin) {
            Spacer(Modifier.height(16.dp))
            Text(
                "去登录", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(LearnColor.brand)
                    .clickable(onClick = onLogin)
                    .padding(horizontal = 34.dp, vertical = 11.dp),
            )
        }
    }
}
