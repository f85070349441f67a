/*
 * Sends report and block requests for user-generated content, and shows a dialog for picking a
 * report reason. Both suspend functions get an access token from Graph.auth and post JSON through
 * Graph.api. Each turns a false "success" field into an exception that carries the server's
 * message. ReportReasonDialog offers the codes in REASONS and hands the chosen code to onPick.
 */
package com.lorvero.lorvero.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.lorvero.lorvero.Graph

import org.json.JSONObject

// 乱评拉黑 + 可举报(backend: app-report.php / app-block.php)。
internal val REASONS = listOf("fake" to "虚假信息", "illegal" to "违法违规",
    "inappropriate" to "不当内容", "other" to "其他")

suspend fun ugcReport(targetType: String, targetId: Int, reason: String): String {
    // With no valid token this throws before any network call is made.
    val token = Graph.auth.validAccessToken() ?: throw Exception("请先登录")
    val resp = Graph.api.postJson(
        "/api/v1/app-report.php",
        JSONObject().put("target_type", targetType).put("target_id", targetId)
            .put("reason", reason).toString(),
        token
    )
    val j = JSONObject(resp)
    // A missing or non-boolean "success" counts as failure, and the message falls back to the
    // default text.
    if (!j.optBoolean("success")) throw Exception(j.optString("message", "提交失败"))
    return j.optString("message", "举报已提交，我们会尽快核实处理")
}

/**
 * Returns the server's "blocked" field, so a missing field reads as false.
 */
suspend fun ugcToggleBlock(userId: Int): Boolean {
    val token = Graph.auth.validAccessToken() ?: throw Exception("请先登录")
    val resp = Graph.api.postJson(
        "/api/v1/app-block.php",
        JSONObject().put("user_id", userId).toString(), token
    )
    val j = JSONObject(resp)
    if (!j.optBoolean("success")) throw Exception(j.optString("message", "操作失败"))
    return j.optBoolean("blocked")
}

@Composable
fun ReportReasonDialog(
    title: String = "举报",
    onDismiss: () -> Unit,
    onPick: (String) -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(Color.White, RoundedCornerShape(14.dp))
                .padding(vertical = 8.dp)
        ) {
            Text(title, color = Color.Gray, fontSize = 15.sp,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
            // Each row is a (code, label) pair. Tapping passes the code, not the label, to onPick
            // and then closes the dialog.
            REASONS.forEach { (code, label) ->
                Text(label, color = Color.Black, fontSize = 16.sp,
                    modifier = Modifier.fillMaxWidth()
                        .clickable { onPick(code); onDismiss() }
                        .padding(horizontal = 18.dp, vertical = 13.dp))
            }
            // Cancel only dismisses the dialog, so onPick is not called.
            Text("取消", color = Color.Gray, fontSize = 16.sp,
                modifier = Modifier.fillMaxWidth().clickable { onDismiss() }
                    .padding(horizontal = 18.dp, vertical = 13.dp))
        }
    }
}
