/* Stub backend (see StubServer.kt): merchant application and approval, shop profile, certification, team invites. */
package com.lorvero.stubs

import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the merchant actions on one API path once register() has put them on the server, keeping
 * all state in concurrent maps keyed by user id. An apply call stores the application, marks the
 * user pending and schedules approve() on a single daemon thread after reviewDelayMs. That
 * scheduled run only acts if the same application is still stored and still pending. approve()
 * marks the user approved, builds the shop profile from the application and adds the user to
 * ackPending, which ack_approval then clears while copying the shop name and logo onto the
 * account. Every route that goes through owned() fails for users who are not approved.
 * Certification allows at most maxCertSubmits submissions with one pending at a time, while team
 * invite codes map to an owner and position, are removed when used to join, and stop being issued
 * once staffLimit members are reached.
 */
class MerchantRoutes(private val s: StubServer) {
    private val path = "/api/v1/app-merchant.php"
    /** userId → the application (company_name, industry_type, …, applied_at). */
    val applications = ConcurrentHashMap<Int, JSONObject>()
    /** userId → shop profile fields as the app reads them. */
    val profiles = ConcurrentHashMap<Int, JSONObject>()
    /** Approved merchants that have not yet answered the approval prompt. */
    val ackPending: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /** userId → certification submissions, oldest first. */
    val certs = ConcurrentHashMap<Int, MutableList<JSONObject>>()
    /** invite code → (owner, position) */
    private val invites = ConcurrentHashMap<String, Pair<Int, String?>>()
    /** owner → staff (userId → JSON member) */
    val staff = ConcurrentHashMap<Int, MutableMap<Int, JSONObject>>()
    private val maxCertSubmits = 3
    private val staffLimit = 10
    /**
     * The review desk can't be had: a plain rule stands in for it, approving an application still pending
     * this long after it arrived. Tests may change it.
     */
    @Volatile var reviewDelayMs = 5_000L
    private val desk = Executors.newSingleThreadScheduledExecutor { Thread(it, "merchant-review").apply { isDaemon = true } }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
    private fun user(r: Req) = s.auth.users[r.user()] ?: fail("请先登录", 401)

    /** What the review desk does on approval: the user becomes a merchant and must acknowledge it. */
    fun approve(userId: Int) {
        val app = applications[userId] ?: error("no application")
        val u = s.auth.users[userId] ?: error("no user")
        app.put("status", "approved")
        u.merchantStatus = "approved"
        u.merchantName = app.optString("company_name")
        ackPending += userId
        profiles[userId] = JSONObject().apply {
            for (k in listOf("company_name", "description", "contact_name", "contact_phone", "contact_whatsapp",
                "contact_wechat", "address", "cep", "city", "bairro", "state")) put(k, app.optString(k))
            put("contact_email", u.email)
            put("logo_url", app.opt("logo_url") ?: JSONObject.NULL)
            put("lat", app.opt("lat") ?: JSONObject.NULL); put("lng", app.opt("lng") ?: JSONObject.NULL)
            put("industry_type", app.optString("industry_type", "general"))
            put("category_id", app.optInt("category_id"))
            put("category_zh", categories.firstOrNull { it.first == app.optInt("category_id") }?.second ?: JSONObject.NULL)
        }
    }

    private val categories = listOf(1 to "餐饮美食", 2 to "超市便利", 3 to "服装鞋包", 4 to "家居建材")
    private val subcategories = mapOf(1 to listOf(11 to "中餐", 12 to "火锅"), 3 to listOf(31 to "女装", 32 to "童装"))

    /** The shop profile; a merchant without a stored one (e.g. a seeded shop) gets one made from its account. */
    private fun profileOf(uid: Int): JSONObject = profiles.getOrPut(uid) {
        val u = s.auth.users[uid]!!
        JSONObject().put("company_name", u.merchantName ?: u.nickname).put("contact_email", u.email)
            .put("logo_url", u.avatar ?: JSONObject.NULL).put("industry_type", "general").put("category_id", 0)
    }

    /** A CNPJ: 8 digits of the firm taken from [bytes], 0001 (its head office), then the two check digits. */
    private fun cnpj(bytes: ByteArray): String {
        var d = "%08d".format(Math.floorMod(bytes.contentHashCode(), 100_000_000)) + "0001"
        for (w in listOf("543298765432", "6543298765432"))
            d += d.indices.sumOf { (d[it] - '0') * (w[it] - '0') }.let { if (it % 11 < 2) 0 else 11 - it % 11 }
        return "${d.substring(0, 2)}.${d.substring(2, 5)}.${d.substring(5, 8)}/${d.substring(8, 12)}-${d.substring(12)}"
    }

    private fun owned(r: Req): Int {
        val u = user(r)
        if (u.merchantStatus != "approved") fail("你还不是商家")
        return u.id
    }

    private fun member(uid: Int, position: String?, joinedAt: String?): JSONObject {
        val u = s.auth.users[uid]
        return JSONObject().put("user_id", uid).put("nickname", u?.nickname ?: "").put("avatar_url", u?.avatar ?: JSONObject.NULL)
            .put("position", position ?: JSONObject.NULL).put("joined_at", joinedAt ?: JSONObject.NULL)
    }

    fun register() {
        s.route(path, "meta") { r ->
            r.user()
            fun opts(vararg kv: Pair<String, String>) = jsonArray(kv.map { JSONObject().put("key", it.first).put("name_zh", it.second) })
            val subs = JSONObject()
            subcategories.forEach { (parent, list) ->
                subs.put(parent.toString(), jsonArray(list.map { JSONObject().put("id", it.first).put("name_zh", it.second) }))
            }
            ok("industries" to opts("general" to "普通商家", "restaurant" to "华人餐厅", "market" to "华人超市", "retail" to "零售/批发"),
                "business_types" to opts("retail" to "零售", "wholesale" to "批发"),
                "categories" to jsonArray(categories.map { JSONObject().put("id", it.first).put("name_zh", it.second) }),
                "subcategories" to subs)
        }
        s.route(path, "status") { r ->
            val u = user(r)
            val app = applications[u.id]
            ok("merchant_status" to (u.merchantStatus ?: "none"), "merchant_name" to (u.merchantName ?: app?.optString("company_name")),
                "reject_note" to app?.opt("reject_note"), "ack_required" to (u.id in ackPending),
                "applied_at" to app?.optString("applied_at"))
        }
        s.route(path, "apply") { r ->
            val u = user(r)
            if (u.merchantStatus == "approved" || u.merchantStatus == "pending") fail("申请已提交，请勿重复申请")
            val f = r.form
            for ((k, msg) in listOf("company_name" to "请填写店铺名称", "contact_name" to "请填写联系人", "contact_phone" to "请填写联系电话"))
                if (f[k].isNullOrBlank()) fail(msg)
            val industry = f["industry_type"] ?: "general"
            if (industry !in listOf("general", "restaurant", "market", "retail")) fail("行业无效")
            val app = JSONObject()
            f.forEach { (k, v) -> if (k != "action" && !k.startsWith("subcategory_ids")) app.put(k, v) }
            app.put("subcategory_ids", jsonArray(f.keys.filter { it.startsWith("subcategory_ids[") }.map { f[it]!!.toInt() }))
            f["lat"]?.toDoubleOrNull()?.let { app.put("lat", it) }
            f["lng"]?.toDoubleOrNull()?.let { app.put("lng", it) }
            r.file("logo_photo")?.let { p ->
                val key = "merchant/${s.nextId()}-logo.jpg"
                s.files.stored[key] = p.bytes; s.files.types[key] = "image/jpeg"
                app.put("logo_url", s.files.urlOf(key))
            }
            app.put("photos", r.parts.count { it.fileName != null })
            app.put("status", "pending").put("applied_at", now())
            applications[u.id] = app
            u.merchantStatus = "pending"
            u.merchantName = f["company_name"]
            desk.schedule({ if (applications[u.id] === app && app.optString("status") == "pending") approve(u.id) },
                reviewDelayMs, TimeUnit.MILLISECONDS)
            ok()
        }
        s.route(path, "ack_approval") { r ->
            val u = user(r)
            if (!ackPending.remove(u.id)) fail("无需确认")
            r.need("choice")
            // From now on the account speaks as the shop: its name and logo.
            u.merchantName?.let { u.nickname = it }
            profiles[u.id]?.optString("logo_url")?.takeIf { it.isNotEmpty() && it != "null" }?.let { u.avatar = it }
            // Hiding personal posts is left to the areas that own them; nothing else is counted here.
            ok("hidden_moments" to 0, "hidden_classifieds" to 0, "nickname" to u.nickname, "avatar_url" to u.avatar)
        }
        s.route(path, "profile") { r ->
            val uid = owned(r)
            val p = JSONObject(profileOf(uid).toString())
            p.put("is_certified", s.auth.users[uid]?.merchantCertified ?: false)
            ok("profile" to p)
        }
        s.route(path, "profile_update") { r ->
            val uid = owned(r)
            val f = r.form
            val name = f["company_name"]?.trim().orEmpty()
            if (name.length < 2) fail("店铺名称至少 2 个字")
            val p = profileOf(uid)
            for (k in listOf("company_name", "description", "contact_name", "contact_phone", "contact_whatsapp",
                "contact_wechat", "contact_email", "address", "cep", "city", "bairro", "state")) f[k]?.let { p.put(k, it.trim()) }
            if (p.optString("industry_type") == "general") f["category_id"]?.toIntOrNull()?.let { id ->
                val c = categories.firstOrNull { it.first == id } ?: fail("类目无效")
                p.put("category_id", id).put("category_zh", c.second)
            }
            val lat = f["lat"]?.toDoubleOrNull()
            val lng = f["lng"]?.toDoubleOrNull()
            if (lat != null && lng != null) p.put("lat", lat).put("lng", lng)
            f["business_hours_struct"]?.let { p.put("business_hours_struct", JSONObject(it)) }
            r.file("logo_photo")?.let { part ->
                val key = "merchant/${s.nextId()}-logo.jpg"
                s.files.stored[key] = part.bytes; s.files.types[key] = "image/jpeg"
                p.put("logo_url", s.files.urlOf(key))
            }
            val u = s.auth.users[uid]!!
            u.merchantName = name
            u.nickname = name
            p.optString("logo_url").takeIf { it.isNotEmpty() && it != "null" }?.let { u.avatar = it }
            ok("company_name" to name, "nickname" to u.nickname, "avatar_url" to u.avatar)
        }
        s.route(path, "cert_status") { r ->
            val uid = owned(r)
            val list = certs[uid].orEmpty()
            val u = s.auth.users[uid]!!
            ok("is_certified" to u.merchantCertified,
                "certified_at" to list.lastOrNull { it.optString("status") == "approved" }?.optString("reviewed_at"),
                "current" to list.lastOrNull { it.optString("status") == "approved" },
                "pending" to list.lastOrNull { it.optString("status") == "pending" },
                "latest" to list.lastOrNull(),
                "submits_left" to maxOf(0, maxCertSubmits - list.size))
        }
        s.route(path, "cert_extract") { r ->
            val uid = owned(r)
            val part = r.file("license_photo") ?: fail("请上传执照照片")
            val key = "cert/${s.nextId()}-license.jpg"
            s.files.stored[key] = part.bytes; s.files.types[key] = "image/jpeg"
            // Stand-in for the licence reader: a photo that decodes as an image is this shop's Brazilian licence, its
            // CNPJ read from the photo's bytes and its names from the shop's records; anything else is no licence.
            val read = ok("photo_url" to s.files.urlOf(key), "ai_available" to true)
            if (runCatching { ImageIO.read(ByteArrayInputStream(part.bytes)) }.getOrNull() == null) return@route read.put("is_license", false)
            read.put("is_license", true).put("license_type", "br").put("license_no", cnpj(part.bytes))
                .put("registered_name", profileOf(uid).optString("company_name"))
                .put("legal_person", applications[uid]?.optString("contact_name") ?: JSONObject.NULL)
        }
        s.route(path, "cert_submit") { r ->
            val uid = owned(r)
            val list = certs.getOrPut(uid) { mutableListOf() }
            if (list.any { it.optString("status") == "pending" }) fail("已有认证在审核中")
            if (list.size >= maxCertSubmits) fail("提交次数已用完")
            val type = r.str("license_type")
            if (type != "br" && type != "cn") fail("执照类型无效")
            val no = r.need("license_no").trim()
            if (type == "br" && no.filter(Char::isDigit).length != 14) fail("CNPJ 应为 14 位数字")
            val photo = r.need("photo_url")
            if (!photo.startsWith(s.files.urlOf("")) || !s.files.stored.containsKey(photo.removePrefix(s.files.urlOf("")))) fail("照片无效")
            val c = JSONObject().put("license_type", type).put("license_no", no).put("registered_name", r.need("registered_name"))
                .put("legal_person", r.param("legal_person") ?: JSONObject.NULL).put("license_photo", photo.removePrefix(s.files.urlOf("")))
                .put("license_photo_url", photo).put("status", "pending").put("reject_note", JSONObject.NULL).put("created_at", now())
            list += c
            ok()
        }
        s.route(path, "team_list") { r ->
            val uid = owned(r)
            val app = applications[uid]
            ok("owner" to member(uid, null, app?.optString("applied_at")),
                "staff" to JSONArray(staff[uid].orEmpty().values.toList()), "staff_limit" to staffLimit)
        }
        s.route(path, "team_invite") { r ->
            val uid = owned(r)
            if (staff[uid].orEmpty().size >= staffLimit) fail("员工已满")
            val code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
            val position = r.param("position")?.ifBlank { null }
            invites[code] = uid to position
            ok("code" to code, "share_text" to "邀请你加入「${s.auth.users[uid]?.merchantName}」团队，邀请码：$code")
        }
        s.route(path, "team_invite_info") { r ->
            r.user()
            val (owner, position) = invites[r.str("code").trim().uppercase()] ?: fail("邀请码无效或已过期")
            ok("merchant_name" to s.auth.users[owner]?.merchantName, "logo_url" to profiles[owner]?.opt("logo_url"), "position" to position)
        }
        s.route(path, "team_join") { r ->
            val u = user(r)
            val code = r.str("code").trim().uppercase()
            val (owner, position) = invites[code] ?: fail("邀请码无效或已过期")
            if (owner == u.id) fail("不能加入自己的店铺")
            val team = staff.getOrPut(owner) { ConcurrentHashMap() }
            if (u.id in team) fail("你已在该团队中")
            if (team.size >= staffLimit) fail("员工已满")
            invites.remove(code)
            team[u.id] = member(u.id, position, now())
            ok("merchant_name" to s.auth.users[owner]?.merchantName)
        }
        s.route(path, "team_remove") { r ->
            val uid = owned(r)
            staff[uid]?.remove(r.int("user_id")) ?: fail("成员不存在")
            ok()
        }
    }
}
