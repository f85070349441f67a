/*
 * Shows a user's following, followers or mutual list as a paged LazyColumn, plus a pending follow
 * requests tab on the viewer's own list. FollowListScreen creates plain MutableState holders and
 * passes them down to top-level functions. Each tab switch sets current, whose LaunchedEffect
 * calls loadFollowUsers with reset, so page 1 replaces the list. When a normal row is the last
 * loaded one, its effect calls loadFollowUsers without reset to append the next page. Row buttons
 * launch requests on the screen's scope and patch itemsState by id instead of reloading.
 * followLoadSeq, keyed by the list's loading state, lets loadFollowUsers drop the results of a
 * load that a later reset has overtaken.
 */
package com.lorvero.lorvero.ui.circle

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import com.lorvero.lorvero.ui.theme.LorveroRed
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.WeakHashMap

/** 每个列表最近一次从第一页重来的序号，较早发出的请求结果不再写入。 */
private val followLoadSeq = WeakHashMap<MutableState<Boolean>, Int>()

/** 关注 / 粉丝 / 互关 / 关注请求 列表的标题。 */
private fun followTitle(type: String) = when (type) {
    "followers" -> "粉丝"; "mutual" -> "互相关注"; "requests" -> "关注请求"; else -> "关注"
}

/**
 * 关注列表（following / followers / mutual，本人另有 requests：待批准的关注请求）。
 * 行内可关注/取关，请求可批准/拒绝；滚到底自动加载下一页。
 */
@Composable
fun FollowListScreen(userId: Int, isMe: Boolean, type: String, onBack: () -> Unit, onOpenUser: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    // The tab starts at the requested type but is local from here on, and changing it reruns the
    // effect below.
    val current = remember { mutableStateOf(type) }
    val loadingState = remember { mutableStateOf(false) }
    val hasMoreState = remember { mutableStateOf(true) }
    // Page 0 means nothing has loaded yet. loadFollowUsers stores a page number only after that
    // page arrives, so an append asks for pageState + 1.
    val pageState = remember { mutableIntStateOf(0) }
    val pendingCountState = remember { mutableIntStateOf(0) }
    val itemsState = remember { mutableStateOf<List<FollowUser>>(emptyList()) }
    val loadedState = remember { mutableStateOf(false) }
    // Keyed on the tab, so every switch reloads from page 1. The old rows stay on screen until the
    // new page replaces them, and a failed reload leaves them in place.
    LaunchedEffect(current.value) {
        loadFollowUsers(loadingState, hasMoreState, current.value, userId, pageState, pendingCountState, itemsState, loadedState, reset = true)
    }
    // Only the owner gets the requests tab. "mutual" is never a tab, so opening that type shows
    // the list with no tab row.
    val tabs = if (isMe) listOf("following", "followers", "requests") else listOf("following", "followers")
    Column(Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        Row(Modifier.fillMaxWidth().background(Color.White).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") })
            Text(followTitle(current.value), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        // The tab row is drawn only when the current type is one of the tabs, because indexOf
        // would give -1 for "mutual".
        if (current.value in tabs) {
            TabRow(selectedTabIndex = tabs.indexOf(current.value), containerColor = Color.White, contentColor = LorveroRed) {
                // The requests label gets the pending count once it is above zero, e.g. "关注请求 3".
                // The count comes from pending_count on the last page loaded.
                tabs.forEach { t ->
                    val label = followTitle(t) + if (t == "requests" && pendingCountState.intValue > 0) " ${pendingCountState.intValue}" else ""
                    Tab(selected = current.value == t, onClick = { current.value = t }, text = { Text(label) })
                }
            }
        }
        // Read once per composition, so the rows and the empty check below see the same list.
        val items = itemsState.value
        LazyColumn(Modifier.fillMaxSize()) {
            if (current.value == "requests") {
                // Request rows have no next-page trigger, unlike the branch below. Rows are keyed
                // by user id, and appends in loadFollowUsers skip ids already listed, so the keys
                // stay unique across pages.
                itemsIndexed(items, key = { _, u -> u.id }) { _, u ->
                    FollowRequestRow(
                        u,
                        onOpen = FollowRequestOpenUser(onOpenUser, u),
                        onApprove = FollowRequestApprove(u, scope, itemsState, pendingCountState),
                        onDeny = FollowRequestDeny(u, scope, itemsState, pendingCountState),
                    )
                }
            } else {
                // The index and the captured list are passed in, and followUsersItemContent looks
                // the user up itself.
                itemsIndexed(items, key = { _, u -> u.id }) { index, _ ->
                    followUsersItemContent(
                        items, { u -> onOpenUser(u.id) }, scope, itemsState, loadingState, hasMoreState, pageState,
                        current.value, userId, pendingCountState, loadedState, index,
                    )
                }
            }
            // loadedState holds the hint back until a page has arrived once, so the first load
            // shows an empty screen instead of "列表为空".
            if (loadedState.value && items.isEmpty()) {
                item {
                    Box(Modifier.fillMaxWidth().padding(vertical = 60.dp), contentAlignment = Alignment.Center) {
                        Text(if (current.value == "requests") "暂无关注请求" else "列表为空", color = Color.Gray, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

/**
 * Renders one row of the list and requests the next page when the last row appears.
 */
@Composable
private fun LazyItemScope.followUsersItemContent(
    items: List<FollowUser>,
    onOpenUser: (FollowUser) -> Unit,
    scope: CoroutineScope,
    itemsState: MutableState<List<FollowUser>>,
    loadingState: MutableState<Boolean>,
    hasMoreState: MutableState<Boolean>,
    pageState: MutableIntState,
    type: String,
    userId: Int,
    pendingCountState: MutableIntState,
    loadedState: MutableState<Boolean>,
    index: Int,
) {
    // Reads from the list this content was built with, not itemsState.
    val user = items[index]
    // Rows whose relation is "self" get no button, so the viewer cannot follow themselves from the
    // list.
    FollowRow(
        user = user,
        showAction = user.relation != "self",
        onOpen = { onOpenUser(user) },
        onAction = followUserAction(user, scope, itemsState)
    )
    // Load the next page once the last loaded item is shown
    LaunchedEffect(user.id) {
        // Checks against the current state list, so a row no longer last does not reload; an
        // empty list gives null and never matches.
        if (user.id == itemsState.value.lastOrNull()?.id) {
            // Calls without reset return at once while a load is running or after has_more came
            // back false, so the last row cannot fetch a page twice at the same time.
            loadFollowUsers(
                loadingState, hasMoreState, type, userId, pageState,
                pendingCountState, itemsState, loadedState, reset = false
            )
        }
    }

}

/** 一行用户：头像、昵称、简介；右侧按钮按关系显示 关注/回关/已关注/互相关注/已申请。 */
@Composable
internal fun FollowRow(user: FollowUser, showAction: Boolean, onOpen: () -> Unit, onAction: () -> Unit) {
    // The white background starts after the 1dp top padding, so the screen's grey shows through as
    // a divider between rows.
    Row(
        Modifier.fillMaxWidth().padding(top = 1.dp).background(Color.White).clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(model = user.avatarUrl, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.size(44.dp).clip(CircleShape).background(Color(0xFFEEEEEE)))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(user.nickname, fontSize = 15.sp)
            // The bio is shown on one line and left out when null.
            user.bio?.let { Text(it, color = Color.Gray, fontSize = 12.sp, maxLines = 1) }
        }
        if (showAction) {
            // Order matters. "mutual" and "following" win over a pending request, and requested is
            // checked before "follower", so a follower with a pending request reads "已申请", not
            // "回关". Only the two invitations to follow get the filled red button.
            val (label, filled) = when {
                user.relation == "mutual" -> "互相关注" to false
                user.relation == "following" -> "已关注" to false
                user.requested -> "已申请" to false
                user.relation == "follower" -> "回关" to true
                else -> "关注" to true
            }
            if (filled) Button(onClick = onAction, colors = ButtonDefaults.buttonColors(containerColor = LorveroRed)) { Text(label, fontSize = 13.sp) }
            else OutlinedButton(onClick = onAction) { Text(label, fontSize = 13.sp, color = Color.Gray) }
        }
    }
}

/** 一条待批准的关注请求：批准 / 拒绝。 */
@Composable
private fun FollowRequestRow(user: FollowUser, onOpen: () -> Unit, onApprove: () -> Unit, onDeny: () -> Unit) {
    // Same row shape as FollowRow but with no bio line; both buttons sit to the right of the
    // weighted nickname.
    Row(
        Modifier.fillMaxWidth().padding(top = 1.dp).background(Color.White).clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        AsyncImage(model = user.avatarUrl, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.size(44.dp).clip(CircleShape).background(Color(0xFFEEEEEE)))
        Text(user.nickname, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Button(onClick = onApprove, colors = ButtonDefaults.buttonColors(containerColor = LorveroRed)) { Text("批准", fontSize = 13.sp) }
        OutlinedButton(onClick = onDeny) { Text("拒绝", fontSize = 13.sp, color = Color.Gray) }
    }
}

/** 行内关注/取关：按服务器返回的状态更新该行的 relation 与 requested。 */
internal fun followUserAction(user: FollowUser, scope: CoroutineScope, itemsState: MutableState<List<FollowUser>>): () -> Unit = {
    scope.launch {
        val context = Graph.appContext
        runCatching {
            // A missing token becomes an exception, so "请先登录" reaches the toast through onFailure.
            val token = Graph.auth.validAccessToken() ?: throw IllegalStateException("请先登录")
            val o = JSONObject(Graph.api.postJson("/api/v1/app-follow.php", JSONObject().put("user_id", user.id).toString(), token))
            // Only an explicit success=false counts as failure. A reply without that key is read
            // for its flags as a success.
            if (o.has("success") && !o.optBoolean("success")) throw IllegalStateException(o.optString("message", "操作失败"))
            val following = o.optBoolean("is_following")
            // Whether the other user follows the viewer comes from this row's relation as it was
            // when the row was built, because only is_following and is_requested are read from the
            // reply.
            val theyFollowMe = user.relation == "follower" || user.relation == "mutual"
            // Examples: relation "follower" with is_following true gives "mutual", and relation
            // "mutual" with is_following false falls back to "follower".
            val relation = when {
                following && theyFollowMe -> "mutual"
                following -> "following"
                theyFollowMe -> "follower"
                else -> "none"
            }
            // Only the row with this id changes; if it has left the list meanwhile, nothing is
            // updated.
            itemsState.value = itemsState.value.map { if (it.id == user.id) it.copy(relation = relation, requested = o.optBoolean("is_requested")) else it }
        }.onFailure { Toast.makeText(context, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
    }
}

/** 读一页关注列表；reset 从第一页重来，否则在还有下一页时追加。 */
internal suspend fun loadFollowUsers(
    loadingState: MutableState<Boolean>,
    hasMoreState: MutableState<Boolean>,
    type: String,
    userId: Int,
    pageState: MutableIntState,
    pendingCountState: MutableIntState,
    itemsState: MutableState<List<FollowUser>>,
    loadedState: MutableState<Boolean>,
    reset: Boolean,
) {
    // A reset skips both guards, so a tab switch starts even while an append is running. An append
    // needs an idle list with more pages left.
    if (!reset && (loadingState.value || !hasMoreState.value)) return
    loadingState.value = true
    // Example: after page 2 has loaded, an append asks for page 3, while a reset always asks for
    // page 1.
    val next = if (reset) 1 else pageState.intValue + 1
    // A reset bumps the number and an append reuses it. First reset gives 1, an append stays at 1,
    // and a tab switch gives 2. Any reply from run 1 arriving after that is dropped at the check
    // below.
    val seq = (followLoadSeq[loadingState] ?: 0) + if (reset) 1 else 0
    followLoadSeq[loadingState] = seq
    val result = runCatching {
        // The token may be null and is passed as it is; the list is requested either way.
        JSONObject(Graph.api.get("/api/v1/app-follow-list.php?user_id=$userId&type=$type&page=$next", Graph.auth.validAccessToken()))
    }
    // A stale result returns before touching any state, including loadingState, which the newer
    // run has already set.
    if (followLoadSeq[loadingState] != seq) return
    result.onSuccess { o ->
        val arr = o.optJSONArray("items")
        // A missing items array gives an empty page, and entries that are not objects are skipped.
        val list = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            arr?.optJSONObject(i)?.let {
                // Missing fields fall back: avatar_url to avatar, relation to "none" and id to 0.
                FollowUser(it.optInt("id"), it.str("nickname") ?: "", it.str("avatar_url") ?: it.str("avatar"), it.str("bio"),
                    it.str("relation") ?: "none", it.optBoolean("requested"))
            }
        }
        // An append keeps only users not already listed, so an id that moved from page 1 onto page
        // 2 is not shown twice.
        itemsState.value = if (reset) list else itemsState.value + list.filter { n -> itemsState.value.none { it.id == n.id } }
        // page, has_more and pending_count change only on success, so a failed append retries the
        // same page number next time.
        pageState.intValue = next
        hasMoreState.value = o.optBoolean("has_more")
        pendingCountState.intValue = o.optInt("pending_count")
        loadedState.value = true
    }.onFailure { if (it !is CancellationException) Toast.makeText(Graph.appContext, it.message ?: "加载失败", Toast.LENGTH_SHORT).show() }
    loadingState.value = false
}

/** 批准或拒绝一条关注请求（action = approve / deny），成功后从列表移除，待批准数减一。 */
internal fun handleFollowRequest(scope: CoroutineScope, items: MutableState<List<FollowUser>>, pendingCount: MutableIntState,
                                 user: FollowUser, action: String) {
    // Runs on the caller's scope and writes the screen's own state holders.
    scope.launch {
        runCatching {
            val token = Graph.auth.validAccessToken() ?: throw IllegalStateException("请先登录")
            val o = JSONObject(Graph.api.postJson("/api/v1/app-follow-request.php",
                JSONObject().put("user_id", user.id).put("action", action).toString(), token))
            // Unlike the follow toggle, this reply must carry success=true, so a reply without the
            // key counts as failure.
            if (!o.optBoolean("success")) throw IllegalStateException(o.optString("message", "操作失败"))
            // The list changes only after the server confirms. The badge count drops by one for
            // each confirmed request.
            items.value = items.value.filterNot { it.id == user.id }
            pendingCount.intValue -= 1
        }.onFailure { Toast.makeText(Graph.appContext, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
    }
}
