/*
 * Wraps the app-invite endpoint: each call adds an action query to one base path, sends it through
 * Graph.api with an access token, and parses the reply with org.json. myCode maps the reply into
 * InviteInfo with defaults for absent fields. bind and apply throw InviteError unless success is
 * true and otherwise return the server message. logShare reports a share event and discards any
 * failure.
 */
package com.lorvero.lorvero.ui.invite

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import org.json.JSONObject

/** /api/v1/app-invite.php 接口 */
object InviteService {
    private const val BASE = "/api/v1/app-invite.php"

    /** GET ?action=my_code → 我的邀请码 + 邀请进度 */
    suspend fun myCode(token: String): InviteInfo {
        // A reply body that is not a JSON object makes the JSONObject constructor throw
        // JSONException to the caller.
        val json = JSONObject(Graph.api.get("$BASE?action=my_code", token))
        // When "stats" is absent, s is null and all three counters below fall back to 0.
        val s = json.optJSONObject("stats")
        // isNull is true for both a missing key and an explicit JSON null, so an absent reward
        // becomes null rather than 0.
        return InviteInfo(
            code = json.str("code") ?: "",
            isAgent = json.optBoolean("is_agent", false),
            rewardCashCents = if (json.isNull("reward_cash_cents")) null else json.optInt("reward_cash_cents"),
            rewardPoints = if (json.isNull("reward_points")) null else json.optInt("reward_points"),
            activeDaysNeed = json.optInt("active_days_need", 3),
            windowDays = json.optInt("window_days", 7),
            statTotal = s?.optInt("total") ?: 0,
            statQualified = s?.optInt("qualified") ?: 0,
            statPending = s?.optInt("pending") ?: 0,
            canBind = json.optBoolean("can_bind", false),
            myBindingStatus = json.str("my_binding_status"),
            inviteUrl = json.str("invite_url") ?: "",
            shareCount = json.optInt("share_count", 0),
            clickPv = json.optInt("click_pv", 0),
            clickUv = json.optInt("click_uv", 0),
        )
    }

    /** POST ?action=share_log 分享事件上报：失败吞掉不阻塞分享 */
    suspend fun logShare() {
        runCatching {
            val body = JSONObject().put("platform", "android").put("channel", "native").toString()
            // Unlike the other calls, the token is fetched here, so a token failure is swallowed
            // too.
            Graph.api.postJson("$BASE?action=share_log", body, Graph.auth.validAccessToken())
        }
    }

    /** POST ?action=bind 绑定邀请码 → 返回后端 message */
    suspend fun bind(code: String, deviceId: String, token: String): String {
        val body = JSONObject().put("code", code).put("device_id", deviceId).toString()
        val json = JSONObject(Graph.api.postJson("$BASE?action=bind", body, token))
        // A missing "success" counts as failure: {"message":"x"} throws InviteError("x").
        if (!json.optBoolean("success", false)) {
            throw InviteError(json.str("message") ?: "绑定失败")
        }
        return json.str("message") ?: "绑定成功"
    }

    /** POST ?action=apply 提交申请 → 返回后端 message */
    suspend fun apply(name: String, whatsapp: String, wechat: String, note: String, token: String): String {
        val body = JSONObject()
            .put("name", name).put("whatsapp", whatsapp).put("wechat", wechat).put("note", note)
            .toString()
        val json = JSONObject(Graph.api.postJson("$BASE?action=apply", body, token))
        if (!json.optBoolean("success", false)) {
            throw InviteError(json.str("message") ?: "提交失败")
        }
        return json.str("message") ?: "已提交"
    }

    /** GET ?action=my_application → 申请状态 */
    suspend fun myApplication(token: String): String? {
        val json = JSONObject(Graph.api.get("$BASE?action=my_application", token))
        // Null when the reply has no usable "status" value.
        return json.str("status")
    }

    class InviteError(message: String) : Exception(message)
}
