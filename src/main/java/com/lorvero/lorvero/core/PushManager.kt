/*
 * Registers this device's FCM token with the server and remembers a signature of token plus
 * signed-in state. A repeat call with the same token and state is skipped, while signing in or out
 * changes the signature and triggers a new upload. Uploads run on a background scope. unregister
 * strips the state suffix from the stored signature, asks the server to drop that token and clears
 * the record whatever the outcome.
 */
package com.lorvero.lorvero.core

import android.content.Context
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 推送设备令牌注册：FCM token + push_type=fcm + app_bundle，
 * 上传到 /api/v1/device-tokens.php。
 *
 * 同一 token+身份（auth/anon）已上传成功时跳过。
 */
object PushManager {
    /**
     * With SupervisorJob, one failed upload coroutine does not cancel the scope for later uploads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // 已上传的 "token|auth" 或 "token|anon"
    @Volatile private var uploadedToken: String? = null

    /** 取最新 FCM token 并（去重后）上传。 */
    fun refreshAndUpload(context: Context) {
        // Only the application context is captured, so the async listener and coroutine never hold
        // an Activity.
        val app = context.applicationContext
        // 整体兜住异常，避免崩溃。
        try {
            // The token arrives asynchronously; only a successful, non-null token leads to an
            // upload, and failures are ignored.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                if (token != null) upload(app, token)
            }
        } catch (_: Throwable) {
        }
    }

    fun upload(context: Context, token: String) {
        scope.launch {
            val bearer = Graph.auth.validAccessToken()
            // For example, token "abc" with a valid access token gives "abc|auth", and without one
            // gives "abc|anon".
            val signature = "$token|${if (bearer != null) "auth" else "anon"}"
            if (signature == uploadedToken) return@launch
            try {
                @Suppress("DEPRECATION")
                val version =
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
                val body = JSONObject().apply {
                    put("action", "register")
                    put("token", token)
                    put("push_type", "fcm")
                    put("app_bundle", context.packageName)
                    put("device_model", Build.MODEL)
                    put("os_version", Build.VERSION.RELEASE)
                    put("app_version", version)
                }
                val resp = Graph.api.postJson("/api/v1/device-tokens.php", body.toString(), bearer)
                // The signature is stored only when the response has ok=true, so a failed or
                // rejected upload is retried on the next call.
                if (JSONObject(resp).optBoolean("ok")) uploadedToken = signature
            } catch (_: Throwable) {
                // 注册失败静默。
            }
        }
    }

    /** 向服务端注销已上传的设备令牌。 */
    suspend fun unregister(accessToken: String) {
        // Does nothing if no upload has succeeded yet.
        val token = uploadedToken?.substringBefore('|') ?: return
        runCatching {
            val body = JSONObject().apply {
                put("action", "unregister")
                put("token", token)
            }
            Graph.api.postJson("/api/v1/device-tokens.php", body.toString(), accessToken)
        }
        // Cleared even if the request failed, so the next upload registers again instead of being
        // skipped.
        uploadedToken = null
    }
}
