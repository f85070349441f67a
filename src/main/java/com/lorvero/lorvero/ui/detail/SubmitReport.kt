/*
 * Posts a report as JSON with the current access token, then shows the outcome in a short toast.
 */
package com.lorvero.lorvero.ui.detail

import android.content.Context
import android.widget.Toast
import com.lorvero.lorvero.Graph
import org.json.JSONObject

/** 提交一条举报，结果 toast 提示 */
internal suspend fun submitReport(
    context: Context, type: String, id: Int, reason: String, description: String,
) {
    // Without a valid token it returns silently and shows no toast.
    val token = Graph.auth.validAccessToken() ?: return
    val msg = try {
        val body = JSONObject()
            .put("target_type", type).put("target_id", id)
            .put("reason", reason).put("description", description)
            .toString()
        val resp = Graph.api.postJson("/api/v1/app-report.php", body, token)
        val obj = JSONObject(resp)
        // A missing success field counts as failure, and the server message is shown if present.
        if (obj.optBoolean("success")) "举报已提交，我们会尽快处理"
        else obj.optString("message", "提交失败")
    } catch (_: Throwable) { "网络异常，请重试" }
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
