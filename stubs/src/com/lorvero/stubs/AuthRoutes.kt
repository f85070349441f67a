/* Stub backend (see StubServer.kt): accounts, tokens, codes, sessions, device tokens, app version. */
package com.lorvero.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class User(val id: Int, var email: String, var nickname: String, var password: String) {
    var avatar: String? = null
    var merchantStatus: String? = null
    var merchantName: String? = null
    var merchantCertified = false
    var realnameVerified = false
    var isOperator = false
    fun toJson(): JSONObject = JSONObject().put("id", id).put("nickname", nickname).put("email", email)
        .put("avatar_url", avatar ?: JSONObject.NULL).put("merchant_status", merchantStatus ?: JSONObject.NULL)
        .put("merchant_name", merchantName ?: JSONObject.NULL).put("merchant_certified", merchantCertified)
        .put("realname_verified", realnameVerified).put("is_operator", isOperator)
}

class AuthRoutes(private val s: StubServer) {
    val users = ConcurrentHashMap<Int, User>()
    private class Token(val userId: Int, val expiresAt: Long)
    private val access = ConcurrentHashMap<String, Token>()
    private val refresh = ConcurrentHashMap<String, Int>()
    private val codes = ConcurrentHashMap<String, String>() // "purpose:email" → code
    /** Seconds an access token lives; tests may shorten it. */
    @Volatile var accessTtl = 7200L
    /** The latest version code and how hard to push it ("none", "soft", "force"); tests set these. */
    @Volatile var latestVersion = 0L
    @Volatile var updateLevel = "none"
    val sessions = ConcurrentHashMap<Int, JSONObject>()
    val deviceTokens = ConcurrentHashMap<String, Int>()

    fun userForToken(t: String): Int? = access[t]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.userId
    fun byEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    /** Creates an account directly (for tests and for the social-login stand-in). */
    fun createUser(email: String, password: String, nickname: String = email.substringBefore('@')): User =
        User(s.nextId(), email.trim(), nickname, password).also { users[it.id] = it }

    fun issue(u: User): JSONObject {
        val at = UUID.randomUUID().toString()
        val rt = UUID.randomUUID().toString()
        access[at] = Token(u.id, System.currentTimeMillis() + accessTtl * 1000)
        refresh[rt] = u.id
        return ok("access_token" to at, "refresh_token" to rt, "expires_in" to accessTtl, "user" to u.toJson())
    }

    fun revokeRefreshTokens(userId: Int) { refresh.entries.removeIf { it.value == userId } }

    /** Access token → the device it was signed in from (device_id, platform, os_version, device_model). */
    val devices = ConcurrentHashMap<String, JSONObject>()
    private fun signIn(r: Req, u: User): JSONObject = issue(u).also {
        devices[it.getString("access_token")] = JSONObject().put("user_id", u.id).put("device_id", r.str("device_id"))
            .put("platform", r.str("platform")).put("os_version", r.str("os_version")).put("name", r.str("device_model"))
    }

    /** Signs the user out everywhere, or only on [deviceId]. */
    fun revokeAccess(userId: Int, deviceId: String? = null) {
        val gone = access.filter { (t, v) -> v.userId == userId && (deviceId == null || devices[t]?.optString("device_id") == deviceId) }.keys
        gone.forEach { access.remove(it); devices.remove(it) }
        if (deviceId == null) revokeRefreshTokens(userId)
    }

    fun sendCodeFor(purpose: String, email: String) = sendCode(purpose, email)
    fun checkCodeFor(purpose: String, email: String, code: String) = checkCode(purpose, email, code)

    private fun sendCode(purpose: String, email: String) {
        if (!email.contains('@')) fail("邮箱格式不正确")
        val code = (100000..999999).random().toString()
        codes["$purpose:${email.lowercase()}"] = code
        s.send(email, "Lorvero verification code: $code")
    }

    private fun checkCode(purpose: String, email: String, code: String) {
        if (codes["$purpose:${email.lowercase()}"] != code.trim()) fail("验证码错误或已过期")
        codes.remove("$purpose:${email.lowercase()}")
    }

    fun register() {
        s.route("/api/auth/app-login.php") { r ->
            val u = byEmail(r.str("email"))
            if (u == null || u.password != r.str("password")) fail("邮箱或密码错误")
            signIn(r, u)
        }
        s.route("/api/auth/app-register.php", "send_code") { r ->
            val email = r.need("email")
            if (byEmail(email) != null) fail("该邮箱已注册")
            sendCode("register", email); ok()
        }
        s.route("/api/auth/app-register.php", "register") { r ->
            val email = r.need("email")
            if (byEmail(email) != null) fail("该邮箱已注册")
            if (r.str("password").length < 6) fail("密码至少 6 位")
            if (r.str("password") != r.str("password_confirm")) fail("两次密码不一致")
            checkCode("register", email, r.str("verify_code"))
            issue(createUser(email, r.str("password"), r.param("nickname")?.ifBlank { null } ?: email.substringBefore('@')))
        }
        s.route("/api/auth/app-refresh.php") { r ->
            val uid = refresh.remove(r.str("refresh_token"))
            val u = uid?.let { users[it] } ?: return@route JSONObject().put("success", false)
                .put("code", "RELOGIN").put("message", "登录已过期，请重新登录")
            issue(u)
        }
        s.route("/api/auth/app-forgot-password.php", "send_code") { r ->
            val email = r.need("email")
            if (byEmail(email) == null) fail("该邮箱未注册")
            sendCode("reset", email); ok()
        }
        s.route("/api/auth/app-forgot-password.php", "reset") { r ->
            val email = r.need("email")
            val u = byEmail(email) ?: fail("该邮箱未注册")
            val pw = r.str("new_password")
            if (pw.length < 6) fail("密码至少 6 位")
            if (pw != r.str("password_confirm")) fail("两次密码不一致")
            checkCode("reset", email, r.str("code"))
            u.password = pw
            access.entries.removeIf { it.value.userId == u.id }
            revokeRefreshTokens(u.id)
            ok("message" to "密码已重置")
        }
        // A sign-in service is not rebuilt: the identity token simply names the account's email.
        s.route("/api/auth/app-social-login.php") { r ->
            val email = r.need("identity_token")
            if (!email.contains('@')) fail("登录凭证无效")
            issue(byEmail(email) ?: createUser(email, UUID.randomUUID().toString()))
        }
        s.route("/api/v1/app-session.php", "start") { r ->
            val id = s.nextId()
            sessions[id] = JSONObject().put("user_id", r.userId ?: 0).put("device_id", r.str("device_id"))
                .put("tab", r.str("tab")).put("started", System.currentTimeMillis()).put("pings", 0)
            ok("session_id" to id)
        }
        s.route("/api/v1/app-session.php", "ping") { r ->
            val sess = sessions[r.int("session_id")] ?: fail("no session")
            sess.put("pings", sess.optInt("pings") + 1); ok()
        }
        s.route("/api/v1/app-session.php", "end") { r ->
            sessions[r.int("session_id")]?.put("ended", System.currentTimeMillis()); ok()
        }
        s.route("/api/v1/device-tokens.php", "register") { r ->
            deviceTokens[r.need("token")] = r.user(); ok("ok" to true)
        }
        s.route("/api/v1/device-tokens.php", "unregister") { r ->
            deviceTokens.remove(r.str("token")); ok("ok" to true)
        }
        s.route("/api/v1/app-version.php") { r ->
            val level = if (r.int("version_code").toLong() < latestVersion) updateLevel else "none"
            ok("level" to level, "latest_version" to latestVersion,
                "message" to if (level == "force") "当前版本过旧，请更新后继续使用" else "新版本已发布",
                "url" to "${s.baseUrl}/download/lorvero.apk")
        }
    }
}
