/*
 * Shows the user's block list and lets each entry be unblocked. On first composition it fetches
 * page 1 from the block endpoint with a valid access token, parses the items into BlockedUser
 * rows, and marks loading done whether or not the fetch succeeded. The row list is a remembered
 * MutableState shared with unblock, which posts the user's id and, on success, replaces the list
 * without that row so the screen recomposes.
 */
package com.lorvero.lorvero.ui.profile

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import com.lorvero.lorvero.ui.theme.lorveroRed
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 已拉黑：/app-block 拉黑名单 + 解除。 */
@Composable
fun BlockedListScreen(onBack: () -> Unit) {
    // Always replaced with a new list, never changed in place, so Compose notices every update.
    val users = remember { mutableStateOf<List<BlockedUser>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // LaunchedEffect(Unit) runs once while the screen stays in composition. runCatching swallows
    // network and JSON errors so the code after it still runs.
    LaunchedEffect(Unit) {
        runCatching {
            // With no token this leaves only the runCatching block, so users stays empty and the
            // empty placeholder appears.
            val token = Graph.auth.validAccessToken() ?: return@runCatching
            val res = Graph.api.get("/api/v1/app-block.php?page=1", token)
            val json = JSONObject(res)
            if (json.optBoolean("success")) {
                val arr = json.optJSONArray("items")
                // A null array gives the range 0 until 0, so the !! inside the lambda never sees
                // null. Non-object entries are dropped: three items with one null yield two rows.
                users.value = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                    arr!!.optJSONObject(i)?.let {
                        // A missing id becomes 0 and a missing nickname an empty string, because
                        // of optInt and optString.
                        BlockedUser(it.optInt("id"), it.optString("nickname"),
                            it.str("avatar_url"), it.str("bio"))
                    }
                }
            }
        }
        // Sits outside runCatching so a failed fetch still ends the loading state.
        loaded.value = true
    }
    ProfilePage("已拉黑", onBack = onBack) {
        // Both conditions are required. Until loading finishes, the else branch draws an empty
        // LazyColumn instead of flashing the placeholder.
        if (loaded.value && users.value.isEmpty()) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(90.dp))
                Icon(Icons.Filled.PanTool, null, Modifier.size(40.dp), Color(0xFFDDDDDD))
                Spacer(Modifier.height(12.dp))
                Text("黑名单为空", color = Color.Gray, fontSize = 14.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Ids serve as lazy-list keys, so they must be unique within the list.
                items(users.value.size, key = { users.value[it].id }) { idx ->
                    val u = users.value[idx]
                    Row(
                        Modifier.fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            Modifier.size(42.dp).clip(CircleShape).background(Color(0xFFEEEEEE)),
                            contentAlignment = Alignment.Center
                        ) {
                            // Only null falls back to the person icon. An empty URL string still
                            // goes to AsyncImage.
                            if (u.avatarUrl != null) {
                                AsyncImage(u.avatarUrl, null, Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop)
                            } else {
                                Icon(Icons.Filled.Person, null, Modifier.size(22.dp), Color.White)
                            }
                        }
                        Spacer(Modifier.size(11.dp))
                        Column(Modifier.weight(1f)) {
                            Text(u.nickname, fontSize = 15.sp, maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                            // The second line is skipped for a null or empty bio, so row heights
                            // can differ.
                            if (!u.bio.isNullOrEmpty()) {
                                Text(u.bio, color = Color.Gray, fontSize = 12.sp, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis)
                            }
                        }
                        // clip comes before background and clickable so the tint and ripple follow
                        // the pill shape. padding comes after clickable so the whole pill is
                        // tappable.
                        Text("解除",
                            modifier = Modifier.clip(CircleShape)
                                .background(lorveroRed.copy(alpha = 0.08f))
                                .clickable { unblock(scope, users, u) }
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                            color = lorveroRed, fontSize = 13.sp)
                    }
                    // The inset of 69dp equals 16 + 42 + 11, which lines the divider up with the
                    // text column.
                    HorizontalDivider(color = Color(0xFFF5F5F5),
                        modifier = Modifier.padding(start = 69.dp))
                }
            }
        }
    }
}

/** 解除拉黑：POST /app-block，成功后从列表移除。 */
private fun unblock(
    scope: kotlinx.coroutines.CoroutineScope,
    users: androidx.compose.runtime.MutableState<List<BlockedUser>>,
    u: BlockedUser
) {
    // The coroutine belongs to the screen's scope and is cancelled if the screen leaves
    // composition.
    scope.launch {
        runCatching {
            // return@launch ends the coroutine before any request is sent.
            val token = Graph.auth.validAccessToken() ?: return@launch
            val body = JSONObject().put("user_id", u.id).toString()
            val res = Graph.api.postJson("/api/v1/app-block.php", body, token)
            if (JSONObject(res).optBoolean("success")) {
                // The minus operator removes the first element equal to u across all four fields.
                // A failed response leaves the row in place.
                users.value = users.value - u
            }
        }
    }
}

/**
 * As a data class it has structural equality, which the list removal in unblock relies on.
 */
private data class BlockedUser(val id: Int, val nickname: String, val avatarUrl: String?, val bio: String?)
