/*
 * Wraps the agent endpoints. Each suspend method sends a GET or POST through Graph.api with the
 * caller's token, parses the reply with org.json and maps it into agent model objects. Missing
 * objects, arrays or fields fall back to zeros, empty strings, nulls or empty lists rather than
 * failing. Only applyUpgrade checks a success flag and throws on refusal. Settlement detail and
 * the paged ledger share one parser for their ledger rows.
 */
package com.lorvero.lorvero.ui.agent

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the agent endpoints. Money fields are integer cents.
 */
object AgentService {
    /**
     * Every action uses this path and differs only by the action query parameter.
     */
    private const val BASE = "/api/v1/app-agent.php"

    suspend fun summary(token: String): AgentSummary {
        val o = JSONObject(Graph.api.get("$BASE?action=summary", token))
        // A non-agent reply yields a summary built from the flag alone, and every other field of
        // the reply is ignored.
        if (!o.optBoolean("is_agent")) return AgentSummary(false)
        val b = o.optJSONObject("balance")
        val p = o.optJSONObject("posts")
        // Array entries that are not objects are dropped by mapNotNull. daily_cap falls back to 20
        // when it is absent.
        val heads = o.optJSONArray("heads")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                .map { AgentHead(it.optInt("user_id"), it.str("nickname") ?: "", it.str("avatar_url"), it.str("bound_at") ?: "", it.optInt("today_counted"), it.optInt("daily_cap", 20)) }
        } ?: emptyList()
        // upgrade_round falls back to 1, and unlock_progress becomes null when that object is
        // absent.
        val subs = o.optJSONArray("sub_agents")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                .map {
                    AgentSub(
                        it.optInt("user_id"), it.str("nickname") ?: "", it.str("avatar_url"), it.str("since") ?: "",
                        it.str("bonus_status"), it.optJSONObject("unlock_progress")?.let(AgentProgress::parse),
                        it.optInt("heads_count"), it.optInt("today_counted"),
                        it.optInt("upgrade_round", 1), it.optInt("upgrade_passed"),
                    )
                }
        } ?: emptyList()
        // need_days falls back to 3 when the backend omits it.
        val invited = o.optJSONArray("invited_users")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                .map { AgentInvitedUser(it.optInt("user_id"), it.str("nickname") ?: "", it.str("avatar_url"), it.str("status") ?: "", it.optInt("days"), it.optInt("need_days", 3), it.str("bound_at") ?: "") }
        } ?: emptyList()
        // Balance and post counts read 0 when their enclosing object is missing. For example, a
        // reply without "balance" gives all five balance amounts 0.
        return AgentSummary(true, o.str("level_label") ?: "", o.optInt("head_rate_cents"), o.optInt("personal_rate_cents"), o.optInt("post_rate_cents"),
            b?.optInt("pending_cents") ?: 0, b?.optInt("in_settlement_cents") ?: 0, b?.optInt("paid_cents") ?: 0, b?.optInt("settled_cents") ?: 0, b?.optInt("locked_cents") ?: 0,
            p?.optInt("today") ?: 0, p?.optInt("total") ?: 0, heads, subs, invited, o.optJSONObject("upgrade")?.let(AgentUpgrade::parse))
    }

    suspend fun subDetail(userId: Int, token: String): AgentSubDetail {
        val o = JSONObject(Graph.api.get("$BASE?action=sub_detail&user_id=$userId", token))
        val e = o.optJSONObject("earnings")
        // Unlike summary, a missing upgrade object is parsed from an empty JSONObject, so the
        // detail always carries an AgentUpgrade.
        return AgentSubDetail(o.optInt("heads_count"), o.optInt("invited_count"), o.optInt("today_counted"), o.optInt("total_counted"),
            e?.optInt("head_spread_cents") ?: 0, e?.optInt("post_spread_cents") ?: 0, e?.optInt("invite_spread_cents") ?: 0,
            e?.optInt("upgrade_bonus_cents") ?: 0, e?.str("recruit_bonus_status"), e?.optInt("recruit_bonus_cents") ?: 0,
            AgentUpgrade.parse(o.optJSONObject("upgrade") ?: JSONObject()))
    }

    /** Returns the backend's message on success, or 已提交 if it sent none. */
    suspend fun applyUpgrade(token: String): String {
        val o = JSONObject(Graph.api.postJson("$BASE?action=apply_upgrade", "{}", token))
        // A refusal without a message surfaces as 提交失败.
        if (!o.optBoolean("success")) throw IllegalStateException(o.str("message") ?: "提交失败")
        return o.str("message") ?: "已提交"
    }

    /**
     * A null array gives a zero range and therefore an empty list. Rows without a status count as
     * pending.
     */
    private fun parseLedger(arr: JSONArray?): List<AgentLedgerItem> =
        (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
            .map { AgentLedgerItem(it.optInt("id"), it.str("kind_label") ?: "", it.optInt("amount_cents"), it.str("status") ?: "pending", it.str("head_nickname"), it.str("created_at") ?: "") }

    suspend fun settlements(token: String): List<AgentSettlement> =
        JSONObject(Graph.api.get("$BASE?action=settlements", token)).optJSONArray("items")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map(AgentSettlement::parse)
        } ?: emptyList()

    suspend fun settlementDetail(id: Int, token: String): Pair<AgentSettlement, List<AgentLedgerItem>> {
        val o = JSONObject(Graph.api.get("$BASE?action=settlement_detail&id=$id", token))
        return AgentSettlement.parse(o.optJSONObject("settlement") ?: JSONObject()) to parseLedger(o.optJSONArray("items"))
    }

    /**
     * A null scope leaves the parameter out. Page 2 with scope "x" requests "&page=2&scope=x". The
     * Boolean is has_more, which is false when absent.
     */
    suspend fun ledger(page: Int, scope: String? = null, token: String): Pair<List<AgentLedgerItem>, Boolean> {
        val qs = scope?.let { "&scope=$it" } ?: ""
        val o = JSONObject(Graph.api.get("$BASE?action=ledger&page=$page$qs", token))
        return parseLedger(o.optJSONArray("items")) to o.optBoolean("has_more")
    }
}
