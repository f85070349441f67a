/*
 * Keeps the update gate for this launch as a StateFlow that starts at None. check sends the
 * installed versionCode to the server and maps its level to Force, Soft or None. A failed request
 * or an unsuccessful reply leaves the gate unchanged. dismissSoft clears only a Soft gate.
 */
package com.lorvero.lorvero.core

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * 启动时检查版本：服务端按当前 versionCode 答 none / soft / force。
 * 检查失败（断网等）按 None 处理，不挡用户。
 */
object AppUpdateStore {
    sealed class Gate {
        object None : Gate()
        data class Soft(val message: String, val url: String) : Gate()
        data class Force(val message: String, val url: String) : Gate()
    }

    private val _gate = MutableStateFlow<Gate>(Gate.None)
    val gate: StateFlow<Gate> = _gate

    suspend fun check(context: Context, api: ApiClient) {
        // If the package info cannot be read, versionCode 0 is sent and the check carries on.
        val versionCode = try {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        } catch (e: Exception) { 0L }
        val json = try {
            JSONObject(api.get("/api/v1/app-version.php?platform=android&version_code=$versionCode"))
        } catch (e: Exception) { return }
        if (!json.optBoolean("success")) return
        val message = json.str("message") ?: ""
        val url = json.str("url") ?: ""
        // Any other level, or a missing one, gives None.
        _gate.value = when (json.optString("level")) {
            "force" -> Gate.Force(message, url)
            "soft" -> Gate.Soft(message, url)
            else -> Gate.None
        }
    }

    /** 软更新“稍后再说”：本次启动不再提示。强更不可关闭。 */
    fun dismissSoft() {
        if (_gate.value is Gate.Soft) _gate.value = Gate.None
    }
}
