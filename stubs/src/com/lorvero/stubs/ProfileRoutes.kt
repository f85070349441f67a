/* Stub backend (see StubServer.kt): the profile tab — account security, identity check, growth points, my stats, my posts / favorites / comments. */
package com.lorvero.stubs

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class ProfileRoutes(private val s: StubServer, private val forex: ForexRoutes) {
    /** userId → identity check: status ("pending", "approved", "rejected") and the reviewer's note. */
    val identity = ConcurrentHashMap<Int, Pair<String, String?>>()
    /** Points per growth action, as the growth page's rules state them. */
    private val pointsFor = mapOf("post" to 2, "text" to 1, "image" to 1, "video" to 2, "comment" to 1)

    private val now get() = LocalDateTime.now().withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    private fun me(r: Req): User = s.auth.users[r.user()] ?: fail("请先登录", 401)

    /** What [userId] did: listings published, moments (text / pictures / video) and comments anywhere. */
    private fun activity(userId: Int): Map<String, Int> {
        val moments = s.circle.moments.filter { it.userId == userId }
        return mapOf(
            "post" to s.home.listings.count { it.publisherId == userId },
            "text" to moments.count { it.mediaType == "none" },
            "image" to moments.sumOf { m -> m.media.count { it.type == "image" } },
            "video" to moments.count { it.mediaType == "video" },
            "comment" to s.circle.comments.count { it.userId == userId } + forex.activity(userId).getValue("comment"),
        )
    }

    private fun growthItems(userId: Int) = activity(userId).map { (key, count) ->
        JSONObject().put("key", key).put("count", count).put("points", pointsFor.getValue(key)).put("subtotal", count * pointsFor.getValue(key))
    }

    private fun <T> page(all: List<T>, r: Req, size: Int = 20): Pair<List<T>, Boolean> {
        val p = maxOf(1, r.int("page", 1))
        return all.drop((p - 1) * size).take(size) to (all.size > p * size)
    }

    fun register() {
        val sec = "/api/v1/app-security.php"
        s.route(sec, "send_code") { r ->
            val u = me(r)
            val purpose = r.need("purpose")
            if (purpose !in listOf("change_email", "change_password", "delete_account")) fail("用途不正确")
            val to = if (purpose == "change_email") r.need("new_email").trim() else u.email
            if (purpose == "change_email" && s.auth.byEmail(to) != null) fail("该邮箱已被使用")
            s.auth.sendCodeFor(purpose, to)
            ok("sent_to" to to)
        }
        s.route(sec, "change_email") { r ->
            val u = me(r)
            val email = r.need("new_email").trim()
            if (s.auth.byEmail(email) != null) fail("该邮箱已被使用")
            if (u.password != r.str("password")) fail("密码错误")
            s.auth.checkCodeFor("change_email", email, r.str("code"))
            u.email = email
            ok("email" to email, "message" to "邮箱已更换")
        }
        s.route(sec, "change_password") { r ->
            val u = me(r)
            val pw = r.str("new_password")
            if (pw.length !in 6..64) fail("密码长度 6-64 位")
            s.auth.checkCodeFor("change_password", u.email, r.str("code"))
            u.password = pw
            s.auth.revokeAccess(u.id)
            ok("message" to "密码已修改")
        }
        s.route(sec, "delete_account") { r ->
            val u = me(r)
            s.auth.checkCodeFor("delete_account", u.email, r.str("code"))
            s.auth.revokeAccess(u.id)
            s.auth.users.remove(u.id)
            ok("message" to "账户已删除")
        }
        s.route(sec, "devices") { r ->
            val u = me(r)
            val current = r.str("device_id")
            // This device first, then the others.
            val items = s.auth.devices.values.filter { it.optInt("user_id") == u.id }.distinctBy { it.optString("device_id") }
                .sortedBy { it.optString("device_id") != current }
                .map { d ->
                    JSONObject().put("device_id", d.optString("device_id")).put("name", d.optString("name"))
                        .put("platform", d.optString("platform")).put("os_version", d.optString("os_version"))
                        .put("ip", "127.0.0.1").put("last_active", now).put("is_current", d.optString("device_id") == current)
                }
            ok("items" to jsonArray(items))
        }
        s.route(sec, "revoke_device") { r ->
            val u = me(r)
            val device = r.need("device_id")
            if (s.auth.devices.values.none { it.optInt("user_id") == u.id && it.optString("device_id") == device }) fail("设备不存在")
            s.auth.revokeAccess(u.id, device)
            ok("message" to "已移除")
        }

        s.route("/api/v1/app-identity.php") { r ->
            val u = me(r)
            if (r.method == "GET") {
                val (status, note) = identity[u.id] ?: ("none" to null)
                return@route ok("status" to if (u.realnameVerified) "approved" else status, "note" to note)
            }
            val type = r.form["doc_type"] ?: fail("请选择证件类型")
            if (type !in listOf("cn_id", "passport", "br_rnm")) fail("证件类型不正确")
            val doc = r.file("doc_image")?.takeIf { it.bytes.isNotEmpty() } ?: fail("请上传证件照片")
            val selfie = r.file("selfie_video")?.takeIf { it.bytes.isNotEmpty() } ?: fail("请录制自拍视频")
            if (identity[u.id]?.first == "pending") fail("已在审核中")
            s.files.stored["identity/${u.id}/doc.jpg"] = doc.bytes
            s.files.stored["identity/${u.id}/selfie.mp4"] = selfie.bytes
            identity[u.id] = "pending" to null
            ok("message" to "已提交，等待审核")
        }

        s.route("/api/v1/app-growth.php") { r ->
            val u = me(r)
            val items = growthItems(u.id)
            ok("total" to items.sumOf { it.getInt("subtotal") }, "items" to jsonArray(items))
        }
        s.route("/api/v1/app-my-stats.php") { r ->
            val u = me(r)
            ok("stats" to JSONObject().put("following", s.news.follows[u.id]?.size ?: 0)
                .put("fans", s.news.followerCount(u.id))
                .put("moments", s.circle.moments.count { it.userId == u.id })
                .put("comments", activity(u.id).getValue("comment"))
                .put("growth", growthItems(u.id).sumOf { it.getInt("subtotal") }))
        }

        // Shows or hides the merchant's whole shop in the app (the shop area reads hiddenShops).
        s.route("/api/v1/app-merchant.php", "qjt_shop_toggle") { r ->
            val u = me(r)
            if (r.bool("qjt_shop_visible")) s.shop.hiddenShops.remove(u.id) else s.shop.hiddenShops.add(u.id)
            ok("qjt_shop_visible" to (u.id !in s.shop.hiddenShops), "message" to if (u.id in s.shop.hiddenShops) "店铺已隐藏" else "店铺已显示")
        }

        // My listings, my favorites, my comments: pages of 20.
        s.route("/api/v1/app-my-posts.php") { r ->
            val u = me(r)
            // Posts still waiting for review are not listings yet (PublishRoutes keeps them); they show here marked 审核中.
            val pending = s.publish.posts.values.filter { it.ownerId == u.id && it.status == "pending" }
                .map { it.id to listed(it.type, it.id, it.title, it.media.firstOrNull()?.let(s.files::urlOf), s.publish.shownPrice(it), it.createdAt).put("status_label", "审核中") }
            val live = s.home.listings.filter { it.publisherId == u.id }
                .map { it.id to listed(it.type, it.id, it.title, s.files.urlOf(it.imageKey), it.price, it.createdAt) }
            val (items, more) = page((pending + live).sortedByDescending { it.first }.map { it.second }, r)
            ok("items" to jsonArray(items), "has_more" to more)
        }
        s.route("/api/v1/app-my-favorites.php") { r ->
            val u = me(r)
            val keys = s.shop.favorites.filter { it.startsWith("${u.id}:") }.map { it.split(':') }
            val rows = keys.mapNotNull { (_, type, id) ->
                val l = s.home.listings.firstOrNull { "${it.id}" == id && it.type == type }
                val p = id.toIntOrNull()?.let { s.shop.products[it] }
                when {
                    l != null -> listed(l.type, l.id, l.title, s.files.urlOf(l.imageKey), l.price, l.createdAt)
                    // Shop products open in the shop's own detail screen, which the app routes as "shopproduct".
                    p != null -> listed("shopproduct", p.id, p.nameZh, p.imageKeys.firstOrNull()?.let { s.files.urlOf(it) }, "${p.price}", null)
                    else -> null
                }
            }
            val (items, more) = page(rows, r)
            ok("items" to jsonArray(items), "has_more" to more)
        }
        s.route("/api/v1/app-my-comments.php") { r ->
            val u = me(r)
            val (items, more) = page(forex.commentsBy(u.id), r)
            ok("items" to jsonArray(items), "has_more" to more)
        }
    }

    private fun listed(type: String, id: Int, title: String, image: String?, price: String?, meta: String?) =
        JSONObject().put("type", type).put("id", "$type-$id").put("title", title).put("image_url", image ?: JSONObject.NULL)
            .put("price", price ?: JSONObject.NULL).put("meta", meta ?: JSONObject.NULL).put("status_label", JSONObject.NULL)
}
