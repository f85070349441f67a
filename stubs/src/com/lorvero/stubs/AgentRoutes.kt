/* Stub backend (see StubServer.kt): agents (summary, commissions, settlements, upgrade), invites (codes, binding, shares, applications) and the contribution wall. */
package com.lorvero.stubs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class AgentRoutes(private val s: StubServer) {
    class Agent(val userId: Int, var levelLabel: String, val headRateCents: Int, val personalRateCents: Int, val postRateCents: Int,
                val parentId: Int? = null, val since: String = now()) {
        var upgradeApplied = false
        var upgradeRound = 1
        var passedRounds = 0
        var postsToday = 0
        var postsTotal = 0
    }
    /** A commission; status pending → in a settlement (settled) → paid, or locked. */
    class Entry(val id: Int, val agentId: Int, val kindLabel: String, val amountCents: Int, var status: String,
                val headUserId: Int?, val createdAt: String = now())
    class Settlement(val id: Int, val agentId: Int, val entryIds: List<Int>, var status: String = "pending_payment",
                     var receiptUrl: String? = null, val createdAt: String = now(), var paidAt: String? = null)
    class Binding(val inviterId: Int, val inviteeId: Int, val deviceId: String, val boundAt: String = now()) {
        var activeDays = 0
    }
    class Contribution(val id: Int, val kind: String, val title: String, val summary: String, val featureKey: String,
                       val route: String, val userId: Int?, val happenedAt: String = now())
    class Suggestion(val id: Int, val userId: Int, val type: String, val content: String, var status: String = "pending",
                     val createdAt: String = now())

    val agents = ConcurrentHashMap<Int, Agent>()
    val ledger = CopyOnWriteArrayList<Entry>()
    val settlements = CopyOnWriteArrayList<Settlement>()
    /** merchant account id → (agent id, bound at) */
    val heads = ConcurrentHashMap<Int, Pair<Int, String>>()
    val bindings = CopyOnWriteArrayList<Binding>()
    val shares = ConcurrentHashMap<Int, Int>()
    val applications = ConcurrentHashMap<Int, String>()
    val contributions = CopyOnWriteArrayList<Contribution>()
    val suggestions = CopyOnWriteArrayList<Suggestion>()

    /** Makes [userId] an agent (of [parentId], if any). The label is the level alone ("A级"): the app adds 代理. */
    fun makeAgent(userId: Int, levelLabel: String = "A级", parentId: Int? = null): Agent =
        Agent(userId, levelLabel, 300, 200, 10, parentId).also { agents[userId] = it }

    /** Books a commission for [agentId]. */
    fun book(agentId: Int, kindLabel: String, amountCents: Int, headUserId: Int? = null, status: String = "pending"): Entry =
        Entry(s.nextId(), agentId, kindLabel, amountCents, status, headUserId).also { ledger += it }

    /** Packs an agent's pending commissions into a settlement; [paid] marks it paid with a receipt. */
    fun settle(agentId: Int, paid: Boolean): Settlement {
        val items = ledger.filter { it.agentId == agentId && it.status == "pending" }
        items.forEach { it.status = if (paid) "paid" else "settling" }
        return Settlement(s.nextId(), agentId, items.map { it.id }).also { st ->
            if (paid) { st.status = "paid"; st.paidAt = now(); st.receiptUrl = "${s.baseUrl}/files/receipt-${st.id}.jpg" }
            settlements += st
        }
    }

    /** The platform adopts a suggestion: it becomes a public contribution credited to its author. */
    fun adopt(suggestionId: Int, title: String, featureKey: String, route: String): Contribution {
        val sg = suggestions.first { it.id == suggestionId }
        sg.status = "adopted"
        return Contribution(s.nextId(), sg.type, title, sg.content, featureKey, route, sg.userId).also { contributions += it }
    }

    fun codeOf(userId: Int) = "Q" + userId.toString(36).uppercase()

    private fun userOfCode(code: String): Int? = s.auth.users.keys.firstOrNull { codeOf(it).equals(code, ignoreCase = true) }

    private fun nick(id: Int) = s.auth.users[id]?.nickname ?: ""
    private fun avatar(id: Int): Any = s.auth.users[id]?.avatar ?: JSONObject.NULL

    private fun upgradeJson(a: Agent): JSONObject = JSONObject().put("open", a.parentId == null || a.levelLabel != "A级")
        .put("applied", a.upgradeApplied).put("round", a.upgradeRound).put("total_rounds", 2)
        .put("status", if (a.upgradeApplied) "reviewing" else "active").put("days", a.postsTotal.coerceAtMost(25)).put("need_days", 25)
        .put("posts", a.postsTotal).put("need_posts", 500).put("deadline", JSONObject.NULL).put("passed_rounds", a.passedRounds)

    private fun entryJson(e: Entry): JSONObject = JSONObject().put("id", e.id).put("kind_label", e.kindLabel)
        .put("amount_cents", e.amountCents).put("status", e.status)
        .put("head_nickname", e.headUserId?.let { nick(it) } ?: JSONObject.NULL).put("created_at", e.createdAt)

    private fun settlementJson(st: Settlement): JSONObject = JSONObject().put("id", st.id)
        .put("total_cents", ledger.filter { it.id in st.entryIds }.sumOf { it.amountCents }).put("item_count", st.entryIds.size)
        .put("status", st.status).put("receipt_url", st.receiptUrl ?: JSONObject.NULL).put("created_at", st.createdAt)
        .put("paid_at", st.paidAt ?: JSONObject.NULL)

    private fun agentOf(r: Req): Agent = agents[r.user()] ?: fail("你还不是代理")

    private fun contribJson(c: Contribution): JSONObject = JSONObject().put("id", c.id).put("kind", c.kind).put("title", c.title)
        .put("summary", c.summary).put("feature_key", c.featureKey).put("route", c.route).put("happened_at", c.happenedAt)
        .put("user", c.userId?.let { JSONObject().put("id", it).put("nickname", nick(it)).put("avatar_url", avatar(it)) } ?: JSONObject.NULL)

    /**
     * Seeded at start-up: an agent with a sub-agent, two pages of pending commissions and a paid settlement,
     * and one suggestion of each of them that the platform adopted onto the contribution wall.
     */
    private fun seed() {
        val chen = s.auth.createUser("agent.chen@lorvero.test", "secret1", "陈推广")
        val liu = s.auth.createUser("agent.liu@lorvero.test", "secret1", "刘小推")
        makeAgent(chen.id)
        makeAgent(liu.id, "AA级", parentId = chen.id)
        (1..3).forEach { book(chen.id, "商家佣金", 300) }
        settle(chen.id, paid = true)
        (1..25).forEach { book(chen.id, "发帖佣金", 10 + it) }
        fun adopted(author: Int, type: String, title: String, featureKey: String, route: String) =
            adopt(Suggestion(s.nextId(), author, type, "希望有$title").also { suggestions += it }.id, title, featureKey, route)
        adopted(chen.id, "feature", "单词收藏夹", "learn.favorites", "learn/favorites")
        adopted(liu.id, "optimize", "翻译聊天记住上次的对话", "tchat.resume", "tchat")
    }

    fun register() {
        seed()
        val agent = "/api/v1/app-agent.php"
        s.route(agent, "summary") { r ->
            val a = agents[r.user()] ?: return@route ok("is_agent" to false)
            val mine = ledger.filter { it.agentId == a.userId }
            fun sum(st: String) = mine.filter { it.status == st }.sumOf { it.amountCents }
            val subs = agents.values.filter { it.parentId == a.userId }
            ok("is_agent" to true, "level_label" to a.levelLabel, "head_rate_cents" to a.headRateCents,
                "personal_rate_cents" to a.personalRateCents, "post_rate_cents" to a.postRateCents,
                "balance" to JSONObject().put("pending_cents", sum("pending")).put("in_settlement_cents", sum("settling"))
                    .put("paid_cents", sum("paid")).put("settled_cents", sum("settling") + sum("paid")).put("locked_cents", sum("locked")),
                "posts" to JSONObject().put("today", a.postsToday).put("total", a.postsTotal),
                "heads" to jsonArray(heads.filter { it.value.first == a.userId }.map { (uid, v) ->
                    JSONObject().put("user_id", uid).put("nickname", nick(uid)).put("avatar_url", avatar(uid)).put("bound_at", v.second)
                        .put("today_counted", mine.count { it.headUserId == uid && it.createdAt.startsWith(now().take(10)) }).put("daily_cap", 20)
                }),
                "sub_agents" to jsonArray(subs.map { sub ->
                    JSONObject().put("user_id", sub.userId).put("nickname", nick(sub.userId)).put("avatar_url", avatar(sub.userId))
                        .put("since", sub.since).put("bonus_status", JSONObject.NULL).put("unlock_progress", JSONObject.NULL)
                        .put("heads_count", heads.count { it.value.first == sub.userId }).put("today_counted", sub.postsToday)
                        .put("upgrade_round", sub.upgradeRound).put("upgrade_passed", sub.passedRounds)
                }),
                "invited_users" to jsonArray(bindings.filter { it.inviterId == a.userId }.map { b ->
                    JSONObject().put("user_id", b.inviteeId).put("nickname", nick(b.inviteeId)).put("avatar_url", avatar(b.inviteeId))
                        .put("status", if (b.activeDays >= 3) "qualified" else "pending").put("days", b.activeDays).put("need_days", 3)
                        .put("bound_at", b.boundAt)
                }),
                "upgrade" to upgradeJson(a))
        }
        s.route(agent, "ledger") { r ->
            val a = agentOf(r)
            val scope = r.param("scope")
            val list = ledger.filter { it.agentId == a.userId && (scope == null || it.status == scope) }.sortedByDescending { it.id }
            val page = maxOf(r.int("page", 1), 1); val size = 20
            ok("items" to jsonArray(list.drop((page - 1) * size).take(size).map(::entryJson)), "has_more" to (list.size > page * size))
        }
        s.route(agent, "settlements") { r ->
            val a = agentOf(r)
            ok("items" to jsonArray(settlements.filter { it.agentId == a.userId }.sortedByDescending { it.id }.map(::settlementJson)))
        }
        s.route(agent, "settlement_detail") { r ->
            val a = agentOf(r)
            val st = settlements.firstOrNull { it.id == r.int("id") && it.agentId == a.userId } ?: fail("结算单不存在")
            ok("settlement" to settlementJson(st), "items" to jsonArray(ledger.filter { it.id in st.entryIds }.map(::entryJson)))
        }
        s.route(agent, "sub_detail") { r ->
            val a = agentOf(r)
            val sub = agents[r.int("user_id")]?.takeIf { it.parentId == a.userId } ?: fail("不是你名下的代理")
            val spread = ledger.filter { it.agentId == a.userId && it.headUserId == sub.userId }
            ok("heads_count" to heads.count { it.value.first == sub.userId }, "invited_count" to bindings.count { it.inviterId == sub.userId },
                "today_counted" to sub.postsToday, "total_counted" to sub.postsTotal,
                "earnings" to JSONObject().put("head_spread_cents", spread.filter { it.kindLabel.contains("商家") }.sumOf { it.amountCents })
                    .put("post_spread_cents", spread.filter { it.kindLabel.contains("发帖") }.sumOf { it.amountCents })
                    .put("invite_spread_cents", spread.filter { it.kindLabel.contains("邀请") }.sumOf { it.amountCents })
                    .put("upgrade_bonus_cents", 0).put("recruit_bonus_status", JSONObject.NULL).put("recruit_bonus_cents", 0),
                "upgrade" to upgradeJson(sub))
        }
        s.route(agent, "apply_upgrade") { r ->
            val a = agentOf(r)
            if (a.upgradeApplied) fail("已提交过升级申请，请等待审核")
            a.upgradeApplied = true
            ok("message" to "升级申请已提交")
        }

        val invite = "/api/v1/app-invite.php"
        s.route(invite, "my_code") { r ->
            val me = r.user()
            val mine = bindings.filter { it.inviterId == me }
            val bound = bindings.firstOrNull { it.inviteeId == me }
            ok("code" to codeOf(me), "is_agent" to agents.containsKey(me),
                "reward_cash_cents" to if (agents.containsKey(me)) 500 else null, "reward_points" to 100,
                "active_days_need" to 3, "window_days" to 7,
                "stats" to JSONObject().put("total", mine.size).put("qualified", mine.count { it.activeDays >= 3 })
                    .put("pending", mine.count { it.activeDays < 3 }),
                "can_bind" to (bound == null), "my_binding_status" to bound?.let { "已绑定 ${nick(it.inviterId)}" },
                "invite_url" to "${s.baseUrl}/i/${codeOf(me)}", "share_count" to (shares[me] ?: 0), "click_pv" to 0, "click_uv" to 0)
        }
        s.route(invite, "share_log") { r ->
            r.userId?.let { shares.merge(it, 1, Int::plus) }
            ok()
        }
        s.route(invite, "bind") { r ->
            val me = r.user()
            val code = r.str("code").trim()
            if (code.isEmpty()) fail("请输入邀请码")
            val inviter = userOfCode(code) ?: fail("邀请码不存在")
            if (inviter == me) fail("不能绑定自己的邀请码")
            if (bindings.any { it.inviteeId == me }) fail("你已绑定过邀请码")
            val device = r.str("device_id")
            if (device.isNotEmpty() && bindings.any { it.deviceId == device }) fail("该设备已绑定过邀请码")
            if (bindings.any { it.inviterId == me && it.inviteeId == inviter }) fail("不能互相绑定")
            bindings += Binding(inviter, me, device)
            ok("message" to "绑定成功")
        }
        s.route(invite, "apply") { r ->
            val me = r.user()
            if (r.str("name").isBlank()) fail("请填写姓名")
            if (r.str("whatsapp").isBlank() && r.str("wechat").isBlank()) fail("请至少填写一种联系方式")
            if (applications[me] == "pending") fail("你的申请正在审核中")
            applications[me] = "pending"
            ok("message" to "已提交，我们会尽快联系你")
        }
        s.route(invite, "my_application") { r -> ok("status" to applications[r.user()]) }

        val contrib = "/api/v1/app-contrib.php"
        s.route(contrib, "wall") { r ->
            val kind = r.param("kind") ?: "feature"
            ok("items" to jsonArray(contributions.filter { it.kind == kind }.sortedByDescending { it.id }.map(::contribJson)))
        }
        s.route(contrib, "feature_badge") { r ->
            val key = r.need("key")
            ok("contributors" to jsonArray(contributions.filter { it.featureKey == key && it.userId != null }.map(::contribJson)))
        }
        s.route(contrib, "user_contribs") { r ->
            val uid = r.int("user_id")
            ok("items" to jsonArray(contributions.filter { it.userId == uid }.sortedByDescending { it.id }.map(::contribJson)))
        }
        s.route(contrib, "suggest") { r ->
            val me = r.user()
            val content = r.str("content").trim()
            if (content.isEmpty()) fail("请填写建议内容")
            if (content.length > 1000) fail("内容太长")
            suggestions += Suggestion(s.nextId(), me, r.param("type") ?: "feature", content)
            ok("message" to "感谢你的建议，我们会认真评估")
        }
        s.route(contrib, "my_suggestions") { r ->
            val me = r.user()
            ok("items" to jsonArray(suggestions.filter { it.userId == me }.sortedByDescending { it.id }.map {
                JSONObject().put("id", it.id).put("type", it.type).put("content", it.content).put("status", it.status).put("created_at", it.createdAt)
            }))
        }
    }

    companion object {
        fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
    }
}
