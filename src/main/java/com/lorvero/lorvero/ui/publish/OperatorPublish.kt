/*
 * Lets the user choose which account a post is published as. A tappable bar shows the current
 * choice and opens a bottom sheet that searches users and writes the pick into
 * OperatorPublishStore. Both the bar and the sheet read OperatorPublishStore.target, so a choice
 * made in the sheet appears in the bar on the next recomposition. The sheet searches as the user
 * types, waiting 300 ms after the last change, and a failed request shows no results. Picking a
 * user or the self row updates the store and then closes the sheet.
 */
package com.lorvero.lorvero.ui.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import com.lorvero.lorvero.ui.theme.LorveroRed
import java.net.URLEncoder
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * "发布身份"条 + 选择弹窗。
 */
@Composable
fun PublishAsBar(modifier: Modifier = Modifier) {
    // A null target means posting as oneself, and both the label and its colour below branch on
    // that.
    val currentTarget by OperatorPublishStore.target.collectAsState()
    // Local to this bar, so the sheet's visibility is not shared. The sheet clears it through
    // onDismiss whether the user picks a row or dismisses the sheet.
    var showPicker by remember { mutableStateOf(false) }

    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(LorveroRed.copy(alpha = 0.06f))
            .clickable { showPicker = true }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.AdminPanelSettings, null,
            Modifier.size(15.dp), LorveroRed,
        )
        Spacer(Modifier.width(8.dp))
        Text("发布身份", color = Color.Gray, fontSize = 13.sp)
        // Takes the leftover width so the current identity and the arrow sit at the right edge.
        Spacer(Modifier.weight(1f))
        // Shows the chosen user's nickname in red, or the self label in black when no target is
        // set.
        Text(
            currentTarget?.nickname ?: "本人",
            color = if (currentTarget != null) LorveroRed else Color.Black,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
            Modifier.size(16.dp), Color(0xFFCCCCCC),
        )
    }

    // The sheet exists only while showPicker is true, so removing it from composition also drops
    // its query and results.
    if (showPicker) {
        PublishAsPickerSheet(
            onDismiss = { showPicker = false },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PublishAsPickerSheet(onDismiss: () -> Unit) {
    // Collected here as well, so the check marks follow the store rather than a value passed in
    // from the bar.
    val currentTarget by OperatorPublishStore.target.collectAsState()
    // The query text and the last result list both start empty each time the sheet opens, because
    // they are remembered inside the sheet.
    var q by remember { mutableStateOf("") }
    var items by remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    // Keyed on q, so each keystroke cancels the running effect and starts a new one. If the user
    // types "ab" quickly, the "a" run is cancelled inside delay and only "ab" is sent, 300 ms
    // after the last change.
    LaunchedEffect(q) {
        val trimmed = q.trim()
        // A blank or whitespace-only query clears the list right away, with no request and no
        // wait.
        if (trimmed.isEmpty()) { items = emptyList(); return@LaunchedEffect }
        delay(300)
        // Any exception from encoding, the request or JSON parsing becomes an empty list instead
        // of crashing the sheet.
        items = runCatching {
            // Form-encodes the query for the URL, so "li ming" is sent as "li+ming" and non-ASCII
            // text as UTF-8 percent escapes.
            val env = URLEncoder.encode(trimmed, "UTF-8")
            val resp = Graph.api.get(
                "/api/v1/app-search.php?action=search&tab=users&page=1&q=$env",
                Graph.auth.validAccessToken(),
            )
            // A missing "items" array gives a range of length 0, so arr!! is never reached when
            // arr is null. Entries that are not JSON objects are dropped by mapNotNull.
            val arr = JSONObject(resp).optJSONArray("items")
            (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }
        }.getOrElse { emptyList() }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
    ) {
        Column(Modifier.fillMaxWidth()) {
            Text(
                "选择发布身份",
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 8.dp),
            )
            TextField(
                value = q, onValueChange = { q = it },
                placeholder = { Text("输入用户 ID 或昵称", fontSize = 13.sp, color = Color.Gray) },
                leadingIcon = { Icon(Icons.Filled.Search, null, Modifier.size(13.dp), Color.Gray) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color(0xFFF5F5F5),
                    unfocusedContainerColor = Color(0xFFF5F5F5),
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(48.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {}),
            )

            // The fixed height keeps the sheet the same size whether the list is empty or full.
            LazyColumn(Modifier.fillMaxWidth().height(420.dp)) {
                // The self row always comes first, even with no query or no results.
                item {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { OperatorPublishStore.reset(); onDismiss() }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier
                                .size(40.dp)
                                .background(Color(0xFF3B82F6), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Filled.Person, null,
                                Modifier.size(18.dp), Color.White,
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "本人（正常发布）",
                            fontSize = 15.sp, fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.weight(1f))
                        // Marked only when no target is set, matching the bar's fallback label.
                        if (currentTarget == null) {
                            Icon(Icons.Filled.Check, null, Modifier.size(17.dp), LorveroRed)
                        }
                    }
                }
                items(items.size) { idx ->
                    val row = items[idx]
                    // org.json fallbacks apply here: a missing id reads as 0 and a missing
                    // nickname as an empty string. These values are stored as they are if the row
                    // is picked.
                    val id = row.optInt("id")
                    val nick = row.optString("nickname")
                    // May be null, in which case the plain grey circle below is drawn instead of
                    // loading an image.
                    val avatar = str(row, "avatar_url")
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Stores the row's id, nickname and avatar as the new target
                                // before closing, so the bar shows this nickname once it
                                // recomposes.
                                OperatorPublishStore.set(
                                    PublishAsTarget(id = id, nickname = nick, avatarUrl = avatar)
                                )
                                onDismiss()
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (avatar != null) {
                            AsyncImage(
                                avatar, contentDescription = null,
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(CircleShape),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Box(
                                Modifier
                                    .size(40.dp)
                                    .background(Color(0xFFE5E5E5), CircleShape),
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                nick, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                                maxLines = 1,
                            )
                            // Builds a secondary line such as "#42 · 商家" for a merchant with no
                            // email. The email part appears only when str returns a value, and the
                            // merchant tag only when is_merchant is true.
                            val sub = buildString {
                                append("#$id")
                                str(row, "email")?.let { append(" · $it") }
                                if (row.optBoolean("is_merchant")) append(" · 商家")
                            }
                            Text(sub, color = Color(0xFFBBBBBB), fontSize = 11.sp, maxLines = 1)
                        }
                        // Matches by id only, so the check shows on whichever result carries the
                        // stored target's id.
                        if (currentTarget?.id == id) {
                            Icon(Icons.Filled.Check, null, Modifier.size(17.dp), LorveroRed)
                        }
                    }
                }
            }
        }
    }
}
