/*
 * Turns a channel query string into a slug and a parameter map, looks the channel up through
 * resolveChannel, and shows SceneChannelScreen when that returns a result. When resolveChannel
 * gives null, ChannelComingSoon draws a static placeholder page with a back button instead. The
 * navigation callbacks pass straight through to SceneChannelScreen, and only onBack is also used
 * by the placeholder. Parsing runs again on every composition of ChannelHost, with no remembered
 * state.
 */
package com.lorvero.lorvero.ui.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLDecoder

// ─────────────────────────────────────────────────────────────────────────────
// ChannelHost — 把一段频道 query 解析成 ChannelConfig 并渲染 SceneChannelScreen。
//
// 解析不到的频道退化为 ChannelComingSoon 占位。
// ─────────────────────────────────────────────────────────────────────────────

/** 提取 slug + params。query 形如 "key=feeds&a=1&b=2"，key 单独拎出来（路由 key）。 */
internal fun parseChannelQuery(query: String): Pair<String, Map<String, String>> {
    val params = mutableMapOf<String, String>()
    var slug = ""
    for (pair in query.split("&")) {
        val idx = pair.indexOf('=')
        // Skips pieces with no '=' (idx -1) or an empty key (idx 0), so for "key=feeds&=x&flag"
        // only "key=feeds" survives.
        if (idx <= 0) continue
        val k = pair.substring(0, idx)
        val v = pair.substring(idx + 1)
        // Only the value is decoded, so '+' becomes a space; a malformed escape makes decode
        // throw, and the raw text is kept.
        val decoded = runCatching { URLDecoder.decode(v, "UTF-8") }.getOrDefault(v)
        // The routing key never lands in params; if it appears twice the later value wins, as with
        // repeated ordinary keys.
        if (k == "key") {
            slug = decoded
        } else {
            params[k] = decoded
        }
    }
    // With "key=feeds&a=1&b=2" this yields ("feeds", {a=1, b=2}); an empty query, or one without
    // key, gives an empty slug.
    return slug to params
}

@Composable
fun ChannelHost(
    title: String,
    query: String,
    onBack: () -> Unit,
    onOpenDetail: (channelId: String, itemId: Int) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenPublish: () -> Unit,
) {
    val (slug, params) = parseChannelQuery(query)
    // The screen gets the params carried in the resolution, not the parsed map, so resolveChannel
    // decides what reaches it.
    val resolved = resolveChannel(slug, params)
    if (resolved != null) {
        SceneChannelScreen(
            config = resolved.config,
            params = resolved.params,
            onBack = onBack,
            onOpenDetail = onOpenDetail,
            onOpenSearch = onOpenSearch,
            onOpenPublish = onOpenPublish,
        )
    } else {
        // 未解析出的频道：占位。
        ChannelComingSoon(title.ifEmpty { "该频道" }, onBack)
    }
}

@Composable
fun ChannelComingSoon(title: String, onBack: () -> Unit) {
    // The placeholder page is a white full-screen column below the status bar, with a 48dp header,
    // a divider and a centred notice.
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding(),
    ) {
        // The back icon is pinned to the start and the title is centred within the same 48dp box;
        // only the icon is clickable.
        Box(modifier = Modifier.fillMaxWidth().height(48.dp)) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp)
                    .size(22.dp).clickable(onClick = onBack),
            )
            Text(
                text = title,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.Center),
            )
        }
        HorizontalDivider(color = Color(0xFFF0F0F0))
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(120.dp))
            Icon(Icons.Filled.Build, contentDescription = null,
                modifier = Modifier.size(40.dp), tint = Color(0xFFDDDDDD))
            Text(
                "建设中，敬请期待",
                modifier = Modifier.padding(top = 12.dp),
                color = Color.Gray,
                fontSize = 14.sp,
            )
        }
    }
}
