/*
 * Shows the user's growth-point page. A composable fetches the total and a per-action breakdown
 * from the backend when it enters composition, keeps them in remembered state, and renders four
 * sections inside ProfilePage: a total card, a redemption notice, the breakdown list and a fixed
 * rule list. GrowthItem maps each server row's key to a display label and icon, and ruleRow draws
 * one bulleted rule line. The file-private accent colour and gradient are shared by all sections.
 */
package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Subject
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import org.json.JSONObject

/** 成长值页：总成长值 / 获取明细 / 成长值规则。 */
@Composable
fun GrowthScreen(onBack: () -> Unit) {
    var total by remember { mutableIntStateOf(0) }
    var items by remember { mutableStateOf<List<GrowthItem>>(emptyList()) }
    // Becomes true only after the fetch attempt ends, whether it succeeded or not, so the
    // empty-state text waits for the result instead of flashing on the first frame.
    var loaded by remember { mutableStateOf(false) }
    // Keyed on Unit, so the fetch runs once while the screen stays in composition and is cancelled
    // if the screen leaves it.
    LaunchedEffect(Unit) {
        // Any exception from the token lookup, the request or the JSON parsing is swallowed here,
        // which leaves total at 0 and items empty.
        runCatching {
            // With no valid token the block returns early and sends no request; loaded still
            // becomes true below, so the page shows 0 and the empty-state text.
            val token = Graph.auth.validAccessToken() ?: return@runCatching
            val json = JSONObject(Graph.api.get("/api/v1/app-growth.php", token))
            // A missing or false success flag leaves both total and items untouched.
            if (json.optBoolean("success")) {
                // optInt yields 0 when total is absent or not numeric.
                total = json.optInt("total")
                val arr = json.optJSONArray("items")
                val list = mutableListOf<GrowthItem>()
                // A missing or non-array items field gives a length of 0, so the loop body and its
                // arr!! never run with a null array.
                for (i in 0 until (arr?.length() ?: 0)) {
                    // Entries that are not objects are skipped. Missing fields fall back to an
                    // empty key and to 0 for the three numbers.
                    val it = arr!!.optJSONObject(i) ?: continue
                    list += GrowthItem(
                        it.optString("key"),
                        it.optInt("count"),
                        it.optInt("points"),
                        it.optInt("subtotal"),
                    )
                }
                // The finished list is assigned in one step, so composition never sees a partly
                // built breakdown.
                items = list
            }
        }
        // Runs after runCatching whatever its outcome.
        loaded = true
    }

    ProfilePage("成长值", onBack) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Color(0xFFF5F5F5))
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
        ) {
            // 总成长值大卡
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(
                        GrowthGradient,
                        RoundedCornerShape(16.dp),
                    )
                    .padding(vertical = 34.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    total.toString(),
                    color = Color.White,
                    fontSize = 52.sp, fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "当前成长值",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 13.sp,
                )
            }
            Spacer(Modifier.height(12.dp))

            // 能做什么
            Column(
                Modifier.fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.CardGiftcard, null, modifier = Modifier.size(16.dp),
                        tint = GrowthAccent,
                    )
                    Spacer(Modifier.size(6.dp))
                    Text(
                        "成长值能做什么", fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The weighted spacer takes the free width, which pushes the badge to the
                    // row's right edge.
                    Spacer(Modifier.weight(1f))
                    Text(
                        "兑换即将开放",
                        color = GrowthAccent, fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .background(GrowthAccent.copy(alpha = 0.1f), CircleShape)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    "成长值可免费兑换平台权益：侨友圈动态置顶、发布信息置顶、推送曝光机会等——" +
                        "攒起来，马上就能用。",
                    color = Color.Black.copy(alpha = 0.75f),
                    fontSize = 13.5.sp, lineHeight = 20.sp,
                )
            }
            Spacer(Modifier.height(12.dp))

            // 获取明细
            Column(
                Modifier.fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                Text("获取明细", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // The index is used only to decide where dividers go.
                items.forEachIndexed { i, it ->
                    Row(
                        Modifier.padding(vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            it.icon, null, modifier = Modifier.size(17.dp),
                            tint = GrowthAccent,
                        )
                        Spacer(Modifier.size(10.dp))
                        Text(it.label, fontSize = 14.5.sp)
                        Spacer(Modifier.weight(1f))
                        // Both numbers come straight from the server. The subtotal beside them is
                        // also shown as received, not computed here: count 3 and points 2 show "3
                        // × 2" next to whatever subtotal was sent.
                        Text(
                            "${it.count} × ${it.points}",
                            color = Color.Gray, fontSize = 13.sp,
                        )
                        // The fixed-width, end-aligned box keeps the subtotals in one right-hand
                        // column however many digits each has.
                        Box(Modifier.size(width = 56.dp, height = 20.dp), Alignment.CenterEnd) {
                            Text(
                                "+${it.subtotal}",
                                color = GrowthAccent,
                                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // Dividers go only between rows. For example, 3 items get dividers after
                    // indices 0 and 1, and nothing follows the last row.
                    if (i != items.lastIndex) {
                        HorizontalDivider(color = Color(0xFFF5F5F5))
                    }
                }
                // Requiring loaded hides this text while the fetch is pending. It still appears
                // after a failed or unauthenticated fetch, because items stays empty then.
                if (loaded && items.isEmpty()) {
                    Text(
                        "暂无记录",
                        color = Color.Gray, fontSize = 13.sp,
                        modifier = Modifier.padding(vertical = 12.dp),
                    )
                }
            }
            Spacer(Modifier.height(12.dp))

            // 成长值规则
            Column(
                Modifier.fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                Text("成长值规则", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // These rule texts are fixed strings and are not derived from the fetched data.
                ruleRow("侨友圈发布图片，每张 +1（9 张图 = +9）")
                ruleRow("侨友圈发布纯文字动态 +1")
                ruleRow("侨友圈发布视频动态 +2")
                ruleRow("发布一条信息（信息/求购/商品）+2")
                ruleRow("发表一条评论 +1")
                Spacer(Modifier.height(4.dp))
                Text(
                    "删除内容会相应扣回成长值。",
                    color = Color(0xFFBBBBBB), fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Accent colour used for icons, subtotals, the badge and rule bullets.
 */
private val GrowthAccent = Color(0xFFFF8F1F)

/**
 * Left-to-right gradient behind the total card.
 */
private val GrowthGradient = Brush.horizontalGradient(listOf(Color(0xFFFFB629), Color(0xFFFF9500)))

@Composable
private fun ruleRow(text: String) {
    // The Top alignment and the dot's 6dp top padding keep the bullet beside the first line when
    // the text wraps, rather than centred on the whole block.
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .padding(top = 6.dp)
                .size(5.dp)
                .background(GrowthAccent, CircleShape),
        )
        Spacer(Modifier.size(8.dp))
        Text(
            text,
            color = Color.Black.copy(alpha = 0.8f),
            fontSize = 13.5.sp, lineHeight = 19.sp,
        )
    }
}

/**
 * One breakdown row as received from the server.
 */
private data class GrowthItem(val key: String, val count: Int, val points: Int, val subtotal: Int) {
    /**
     * Computed on every read. An unrecognised key is shown as the raw key string.
     */
    val label get() = when (key) {
        "post" -> "发布信息"; "text" -> "文字动态"; "image" -> "侨友圈图片"
        "video" -> "视频动态"; "comment" -> "评论"; else -> key
    }
    /**
     * Any key not listed falls back to the star icon.
     */
    val icon: ImageVector get() = when (key) {
        "post" -> Icons.Filled.Description
        "text" -> Icons.Filled.Subject
        "image" -> Icons.Filled.Photo
        "video" -> Icons.Filled.Videocam
        "comment" -> Icons.AutoMirrored.Filled.Comment
        else -> Icons.Filled.Star
    }
}
