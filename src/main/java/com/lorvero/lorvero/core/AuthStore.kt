/*
 * Keeps the signed-in session for the app: login, social login and registration all post JSON to
 * auth endpoints and pass a successful reply to applyTokens. applyTokens holds the tokens and user
 * in memory and also writes them to DataStore, which init reads back when the class is
 * constructed. Callers needing a bearer token go through validAccessToken, which refreshes under a
 * mutex. logout and a RELOGIN refresh reply both run clearLocal, which wipes memory and the whole
 * DataStore.
 */
package com.lorvero.lorvero.core

import android.content.Context
import android.provider.Settings

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * 登录态存储 + 自动续期。
 *
 * - access/refresh token、用户信息持久化到 DataStore
 * - validAccessToken()：提前 1 分钟视为过期，调 app-refresh.php 续期（Mutex 防并发竞态）
 *   refresh 返回 RELOGIN → 清本地登录态
 */
class AuthStore(private val context: Context, private val api: ApiClient) {

    /**
     * These keys are shared with init, applyTokens and updateUserLocal, so renaming one orphans
     * any value already stored under the old name.
     */
    private val keyAccess = stringPreferencesKey("access_token")
    private val keyRefresh = stringPreferencesKey("refresh_token")
    private val keyUser = stringPreferencesKey("user_json")
    private val keyExpiresAt = longPreferencesKey("access_expires_at") // 绝对过期时间戳（ms）

    @Volatile private var accessToken: String? = null
    @Volatile private var refreshToken: String? = null
    @Volatile private var expiresAt: Long = 0L

    /**
     * The user, not the token, decides isLoggedIn, so every path that signs in or out must update
     * this flow.
     */
    private val _user = MutableStateFlow<AuthUser?>(null)
    val user: StateFlow<AuthUser?> = _user

    /** 稳定的设备标识（android_id） */
    val deviceId: String by lazy {
        // The fallback keeps deviceId non-null when no ANDROID_ID is returned, so request bodies
        // always carry some value.
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "android-unknown"
    }

    /** 启动时从 DataStore 恢复登录态 */
    init {
        // runBlocking stalls the constructing thread until the first DataStore snapshot arrives,
        // so tokens and user are populated before any method can be called.
        runBlocking {
            val prefs = context.dataStore.data.first()
            accessToken = prefs[keyAccess]
            refreshToken = prefs[keyRefresh]
            expiresAt = prefs[keyExpiresAt] ?: 0L
            prefs[keyUser]?.let {
                _user.value = parseUser(JSONObject(it))
            }
        }
    }

    // ─── internals ───
    /** 续期串行锁：防止并发刷新 */
    private val refreshMutex = Mutex()

    // ─── 登录 ───
    suspend fun login(email: String, password: String) {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("device_id", deviceId)
            .put("platform", "android")
            .put("os_version", "Android ${android.os.Build.VERSION.RELEASE}")
            .put("device_model", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
            .toString()

        val resp = api.postJson("/api/auth/app-login.php", body)
        val json = JSONObject(resp)
        // A reply without a true success flag throws with the server message, or a default message
        // when there is none, and no local state is touched.
        if (!json.optBoolean("success")) {
            throw ApiClient.ApiException(json.optString("message", "登录失败"))
        }
        applyTokens(json)
    }

    /** 第三方登录（调 app-social-login.php） */
    suspend fun socialLogin(provider: String, identityToken: String) {
        val body = JSONObject()
            .put("provider", provider)
            .put("identity_token", identityToken)
            .put("device_id", deviceId)
            .put("platform", "android")
            .put("app_version", try {
                // Any failure looking up the package yields an empty version instead of aborting
                // the login.
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            } catch (e: Exception) { "" })
            .put("os_version", "Android ${android.os.Build.VERSION.RELEASE}")
            .put("device_model", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
            .toString()
        val json = JSONObject(api.postJson("/api/auth/app-social-login.php", body))
        if (!json.optBoolean("success")) throw ApiClient.ApiException(json.optString("message", "登录失败"))
        applyTokens(json)
    }

    // ─── 注册（邮箱验证码 + 密码）───
    suspend fun sendRegisterCode(email: String) {
        val body = JSONObject()
            .put("action", "send_code")
            .put("email", email)
            .put("lang", "zh")
            .toString()
        // Only sends the code; no tokens come back, so applyTokens is not called here.
        val json = JSONObject(api.postJson("/api/auth/app-register.php", body))
        if (!json.optBoolean("success")) {
            throw ApiClient.ApiException(json.optString("message", "发送失败，请重试"))
        }
    }

    suspend fun register(nickname: String, email: String, password: String, code: String) {
        val body = JSONObject()
            .put("action", "register")
            .put("nickname", nickname)
            .put("email", email)
            .put("password", password)
            .put("password_confirm", password)
            .put("verify_code", code)
            .put("device_id", deviceId)
            .put("platform", "android")
            .put("app_version", try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            } catch (e: Exception) { "" })
            .put("os_version", "Android ${android.os.Build.VERSION.RELEASE}")
            .put("device_model", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
            .toString()
        val json = JSONObject(api.postJson("/api/auth/app-register.php", body))
        if (!json.optBoolean("success")) throw ApiClient.ApiException(json.optString("message", "注册失败"))
        applyTokens(json) // 注册成功同返回 token + user，直接登录
    }

    private suspend fun applyTokens(json: JSONObject) {
        // getString throws if access_token is absent, which aborts applyTokens before any state or
        // storage is changed.
        accessToken = json.getString("access_token")
        // When str yields nothing, the previous refresh token is kept, so a refresh reply without
        // a new one does not drop it.
        refreshToken = json.str("refresh_token") ?: refreshToken
        val ttl = json.optLong("expires_in", 7200)
        // The lifetime is in seconds. With the default of 7200, expiresAt becomes now + 7,200,000
        // ms.
        expiresAt = System.currentTimeMillis() + ttl * 1000

        val userObj = json.getJSONObject("user")
        val u = parseUser(userObj)
        _user.value = u

        // All four values are written in one edit, so a restart restores a consistent set.
        context.dataStore.edit {
            it[keyAccess] = accessToken!!
            refreshToken?.let { rt -> it[keyRefresh] = rt }
            it[keyExpiresAt] = expiresAt
            it[keyUser] = userObj.toString()
        }
        // Signed in: register this device's push token for the account.
        PushManager.refreshAndUpload(context)
    }

    // ─── 登出 ───
    suspend fun logout() {
        accessToken?.let {
            // A failed push unregister is swallowed so the local session is still cleared.
            runCatching { PushManager.unregister(it) }
        }
        clearLocal()
    }

    private suspend fun clearLocal() {
        accessToken = null
        refreshToken = null
        expiresAt = 0L
        _user.value = null
        // clear() removes every key in this DataStore, not only the four above.
        context.dataStore.edit { it.clear() }
    }

    val isLoggedIn: Boolean get() = _user.value != null

    /** 商家状态同步 */
    suspend fun applyMerchantUpdate(status: String?, name: String?) {
        val cur = _user.value ?: return
        // All three apply methods do nothing when no user is signed in.
        updateUserLocal(cur.copy(merchant_status = status, merchant_name = name))
    }

    /** 本地同步邮箱 */
    suspend fun applyEmailUpdate(email: String) {
        val cur = _user.value ?: return
        updateUserLocal(cur.copy(email = email))
    }

    /** 本地同步昵称/头像 */
    suspend fun applyProfile(nickname: String?, avatarUrl: String?) {
        val cur = _user.value ?: return
        updateUserLocal(cur.copy(nickname = nickname ?: cur.nickname,
                                 avatar = avatarUrl ?: cur.avatar))
    }

    /** 更新内存 + DataStore 里的用户信息 */
    private suspend fun updateUserLocal(updated: AuthUser) {
        _user.value = updated
        // This rebuilds the same field names parseUser reads, so a field added to AuthUser must be
        // added both here and in parseUser.
        val obj = JSONObject()
        obj.put("id", updated.id)
        obj.put("nickname", updated.nickname)
        obj.put("email", updated.email)
        obj.put("avatar_url", updated.avatar)
        obj.put("merchant_status", updated.merchant_status)
        obj.put("merchant_name", updated.merchant_name)
        obj.put("merchant_certified", updated.merchant_certified)
        obj.put("realname_verified", updated.realname_verified)
        obj.put("is_operator", updated.is_operator)
        context.dataStore.edit { it[keyUser] = obj.toString() }
    }

    // ─── 核心：拿一个有效的 access_token（过期自动刷新）───
    suspend fun validAccessToken(): String? {
        val now = System.currentTimeMillis()
        // 未过期（提前 60s 视为过期）直接返回
        if (accessToken != null && now < expiresAt - 60_000) return accessToken
        // Concurrent callers queue here, so only one refresh request is in flight at a time.
        return refreshMutex.withLock {
            // 抢到锁后二次检查：可能被并发的另一个刷新已经救活
            if (accessToken != null && System.currentTimeMillis() < expiresAt - 60_000) {
                return@withLock accessToken
            }
            // With no refresh token there is nothing to refresh, and the caller gets null.
            val rt = refreshToken ?: return null
            val json = try {
                val body = JSONObject()
                    .put("refresh_token", rt)
                    .put("device_id", deviceId)
                    .toString()
                val resp = api.postJson("/api/auth/app-refresh.php", body)
                JSONObject(resp)
            } catch (e: Exception) {
                // Network or parse failures return null but keep local state, so a later call can
                // retry.
                return@withLock null
            }
            if (!json.optBoolean("success")) {
                // Only a RELOGIN code signs the user out. Other failures leave the tokens in
                // place.
                if (json.optString("code") == "RELOGIN") clearLocal()
                return@withLock null
            }
            // applyTokens returns Unit, so getOrNull is null only when it threw, for example when
            // access_token or user is missing.
            runCatching { applyTokens(json) }.getOrNull() ?: return@withLock null
            this.accessToken
        }
    }

    /**
     * Missing numeric or boolean fields fall back to 0 or false. Optional strings go through str.
     */
    private fun parseUser(o: JSONObject): AuthUser = AuthUser(
        id = o.optInt("id"),
        nickname = o.optString("nickname"),
        email = o.optString("email"),
        avatar = o.str("avatar_url"),
        merchant_status = o.str("merchant_status"),
        merchant_name = o.str("merchant_name"),
        merchant_certified = o.optBoolean("merchant_certified", false),
        realname_verified = o.optBoolean("realname_verified", false),
        is_operator = o.optBoolean("is_operator", false)
    )
}
