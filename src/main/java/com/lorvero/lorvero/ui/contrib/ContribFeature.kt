/*
 * Shows the contribution wall: three category tabs load their entries from ContribService.wall,
 * and a fourth tab lets the user submit a suggestion and see their own ones with status.
 * ContribWallScreen keeps all screen state in remembered MutableState holders and passes those
 * same holders to submitSuggestion and loadMine, which write results back into them. Loading is
 * driven by a LaunchedEffect keyed on the selected tab, so each tab switch fetches again. Messages
 * go through the toast state, which an effect shows and then clears. FeatureCreditBadge is
 * separate and is embedded in feature pages to credit the contributors of one feature key.
 */
package com.lorvero.lorvero.ui.contrib

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.theme.LorveroRed
import kotlin.text.trim
import kotlinx.coroutines.launch

// Header item of the contribution list
internal val ContribIntroHeader: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(12.dp))
    Row(
        modifier = Modifier
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.EmojiEvents,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = ContribGold,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "这里的每一个功能,都来自侨友们的建议",
            color = Color(0xFF888888),
            fontSize = 13.sp,
        )
    }
    Spacer(Modifier.height(6.dp))
}

/**
 * Passed directly as the content lambda of the top bar's IconButton, so the back arrow is defined
 * once rather than rebuilt inline.
 */
internal val ContribBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        tint = Color.Black,
    )
}

// Bottom spacing item of the contribution list
internal val ContribListFooter: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(30.dp))
}

/**
 * Works only through the caller's state holders. It needs a valid access token first and otherwise
 * hands control to onNeedLogin without touching any state. On success it clears the input and
 * reloads the user's suggestion list. On failure it keeps the typed text so the user can retry.
 */
private suspend fun submitSuggestion(
    type: MutableState<String>,
    content: MutableState<String>,
    mine: MutableState<List<ContribSuggestion>>,
    toast: MutableState<String?>,
    submitting: MutableState<Boolean>,
    onNeedLogin: () -> Unit,
) {
    val token = Graph.auth.validAccessToken() ?: run {
        onNeedLogin(); return
    }
    // This is set only after the token check, so a missing login never leaves the submit button
    // disabled.
    submitting.value = true
    // The content is trimmed before sending. The service's result string is shown to the user as
    // the toast message.
    runCatching { ContribService.suggest(type.value, content.value.trim(), token) }
        .onSuccess {
            toast.value = it
            content.value = ""
            // Reloads the list so the new suggestion appears without a tab switch. If this reload
            // fails, the old list stays.
            loadMine(mine)
        }
        .onFailure {
            toast.value = it.message ?: "提交失败"
        }
    // This runs after either outcome, so the button is re-enabled whether the request succeeded or
    // failed.
    submitting.value = false
}

/** 奖杯图标的金色。 */
internal val ContribGold = Color(0xFFFFB300)

/** 读取我的建议；未登录或失败时保持原样。 */
suspend fun loadMine(mine: MutableState<List<ContribSuggestion>>) {
    // Without a token the function returns silently, and the list keeps whatever it held before.
    val token = Graph.auth.validAccessToken() ?: return
    runCatching { ContribService.mySuggestions(token) }.onSuccess { mine.value = it }
}

/**
 * The tab index maps to a pair here, whose first value is the server kind and whose second is the
 * tab label. Any index equal to or past the size of this list means the "my suggestions" tab. For
 * example, tab 1 queries wall("optimize"), while tab 3 loads the user's own suggestions.
 */
private val WALL_KINDS = listOf("feature" to "功能冠名", "optimize" to "功能优化", "donation" to "爱心捐助")

/**
 * 贡献墙：按类别列出侨友的贡献（点条目打开对应功能，点昵称打开主页），
 * 以及“我的建议”：提交建议并查看采纳状态。
 */
@Composable
fun ContribWallScreen(onBack: () -> Unit, onOpenUser: (Int) -> Unit, onNavigate: (String) -> Unit, onNeedLogin: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Tab index 0 through 2 selects a wall category and 3 selects "my suggestions". Tabs are built
    // from WALL_KINDS plus one extra label, so adding a kind shifts the mine tab's index
    // automatically.
    val tab = remember { mutableIntStateOf(0) }
    val items = remember { mutableStateOf<List<ContribItem>>(emptyList()) }
    val mine = remember { mutableStateOf<List<ContribSuggestion>>(emptyList()) }
    // This holds the suggestion kind chosen by the FilterChips. Only "feature" and "optimize" can
    // be chosen here.
    val type = remember { mutableStateOf("feature") }
    val content = remember { mutableStateOf("") }
    // A non-null value is a pending message. The effect below shows it once and resets it to null.
    val toast = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }

    // This restarts on every tab change and cancels any load still running for the previous tab.
    LaunchedEffect(tab.intValue) {
        if (tab.intValue < WALL_KINDS.size) {
            // A failed fetch becomes an empty list, so errors show the same "no contributions"
            // text as a truly empty category.
            items.value = runCatching { ContribService.wall(WALL_KINDS[tab.intValue].first) }.getOrDefault(emptyList())
        } else loadMine(mine)
    }
    LaunchedEffect(toast.value) {
        // Clearing the value after showing it means that an identical later message still changes
        // the effect key, so it is shown again.
        toast.value?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); toast.value = null }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        Row(Modifier.fillMaxWidth().background(Color.White).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ContribBackIcon)
            Text("贡献墙", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        TabRow(selectedTabIndex = tab.intValue, containerColor = Color.White, contentColor = LorveroRed) {
            (WALL_KINDS.map { it.second } + "我的建议").forEachIndexed { i, t ->
                Tab(selected = tab.intValue == i, onClick = { tab.intValue = i }, text = { Text(t, fontSize = 13.sp) })
            }
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The same branch test as the LaunchedEffect is used, so the list content always
            // matches what that effect loaded.
            if (tab.intValue < WALL_KINDS.size) {
                item(content = ContribIntroHeader)
                // Entry ids are used as stable keys, so each card keeps its identity when the list
                // is replaced.
                items(items.value, key = { it.id }) { c -> ContribCard(c, onOpenUser, onNavigate) }
                // The empty hint is added after the header, so it appears only when the category
                // has no entries.
                if (items.value.isEmpty()) item { Text("暂无贡献", color = Color.Gray, fontSize = 13.sp, modifier = Modifier.padding(20.dp)) }
            } else {
                item {
                    Column(
                        Modifier.fillMaxWidth().padding(top = 12.dp).background(Color.White, RoundedCornerShape(12.dp)).padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("提建议", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            listOf("feature" to "新功能", "optimize" to "功能优化").forEach { (k, label) ->
                                FilterChip(selected = type.value == k, onClick = { type.value = k }, label = { Text(label) })
                            }
                        }
                        OutlinedTextField(
                            value = content.value,
                            onValueChange = { content.value = it },
                            placeholder = { Text("说说你的想法") },
                            modifier = Modifier.fillMaxWidth(),
                            minLines = 3,
                        )
                        Button(
                            onClick = { scope.launch { submitSuggestion(type, content, mine, toast, submitting, onNeedLogin) } },
                            enabled = content.value.isNotBlank() && !submitting.value,
                            colors = ButtonDefaults.buttonColors(containerColor = LorveroRed),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("提交") }
                    }
                }
                // Keys must be unique within the LazyColumn. These take the form "m" plus the
                // suggestion id, for example id 7 gives "m7".
                items(mine.value, key = { "m${it.id}" }) { s ->
                    Row(
                        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(s.content, fontSize = 14.sp)
                            Text(s.createdAt, color = Color.Gray, fontSize = 11.sp)
                        }
                        // The status text and its colour both come from the suggestion itself.
                        Text(s.statusLabel, color = s.statusColor, fontSize = 12.sp)
                    }
                }
            }
            item(content = ContribListFooter)
        }
    }
}

@Composable
private fun ContribCard(c: ContribItem, onOpenUser: (Int) -> Unit, onNavigate: (String) -> Unit) {
    // The card is tappable only when the entry has a route. An empty route leaves it inert instead
    // of navigating nowhere.
    Column(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp))
            .clickable(enabled = c.route.isNotEmpty()) { onNavigate(c.route) }
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(c.kindLabel, color = ContribGold, fontSize = 11.sp)
            Spacer(Modifier.width(8.dp))
            Text(c.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        if (c.summary.isNotEmpty()) Text(c.summary, color = Color(0xFF666666), fontSize = 13.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The nickname has its own click target, which opens the user page by id. Entries
            // without a user show only the date.
            c.user?.let { u -> Text(u.nickname, color = LorveroRed, fontSize = 12.sp, modifier = Modifier.clickable { onOpenUser(u.id) }) }
            Spacer(Modifier.width(8.dp))
            Text(c.happenedAt, color = Color.Gray, fontSize = 11.sp)
        }
    }
}

/** 功能页上的冠名角标：列出为该功能出力的侨友，点昵称打开主页；没有贡献者时不显示。 */
@Composable
fun FeatureCreditBadge(featureKey: String, onOpenUser: (Int) -> Unit) {
    // Keyed on featureKey, so switching features starts from an empty list rather than showing the
    // previous feature's contributors.
    val contributors = remember(featureKey) { mutableStateOf<List<ContribItem>>(emptyList()) }
    LaunchedEffect(featureKey) {
        // Any failure yields an empty list, which hides the badge.
        contributors.value = runCatching { ContribService.featureBadge(featureKey) }.getOrDefault(emptyList())
    }
    // Entries without a user are skipped and repeated users are collapsed by id, keeping the first
    // occurrence. For example, entries by users 5, 5, none and 8 give the list 5, 8.
    val users = contributors.value.mapNotNull { it.user }.distinctBy { it.id }
    // The badge renders nothing until at least one contributor has loaded, so it also stays hidden
    // while loading.
    if (users.isEmpty()) return
    Row(
        Modifier.background(Color(0xFFFFF8E1), RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.EmojiEvents, contentDescription = null, modifier = Modifier.size(13.dp), tint = ContribGold)
        Spacer(Modifier.width(4.dp))
        Text("本功能由 ", color = Color(0xFF888888), fontSize = 11.sp)
        // A separator goes before every name except the first, so a single contributor shows no
        // separator.
        users.forEachIndexed { i, u ->
            if (i > 0) Text("、", color = Color(0xFF888888), fontSize = 11.sp)
            Text(u.nickname, color = LorveroRed, fontSize = 11.sp, modifier = Modifier.clickable { onOpenUser(u.id) })
        }
        Text(" 冠名", color = Color(0xFF888888), fontSize = 11.sp)
    }
}
