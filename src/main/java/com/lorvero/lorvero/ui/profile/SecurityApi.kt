/*
 * Calls the app-security endpoint. post sends any JSON body and returns the parsed reply, and
 * devices lists devices for the current device id. Both first get a token from Graph.auth; without
 * one, post throws and devices returns an empty list.
 */
package com.lorvero.lorvero.ui.profile

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import org.json.JSONObject

// API 调用——设备列表 + 通用 POST
internal object SecurityApi {

    data class Device(
        val deviceId: String, val name: String, val platform: String?, val osVersion: String?,
        val ip: String?, val lastActive: String?, val isCurrent: Boolean
    )

    suspend fun post(body: JSONObject): JSONObject {
        /**
         * Callers must catch this, and any JSON parse error too.
         */
        val token = Graph.auth.validAccessToken() ?: throw Exception("登录已失效")
        val raw = Graph.api.postJson("/api/v1/app-security.php", body.toString(), token)
        return JSONObject(raw)
    }

    suspend fun devices(): List<Device> {
        val token = Graph.auth.validAccessToken() ?: return emptyList()
        val raw = Graph.api.get("/api/v1/app-security.php?action=devices&device_id=${Graph.auth.deviceId}", token)
        // A reply lacking success true also gives an empty list, so a failure looks the same as
        // having no devices.
        val root = JSONObject(raw); if (!root.optBoolean("success")) return emptyList()
        val arr = root.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let {
            Device(it.optString("device_id"), it.optString("name"), it.str("platform"), it.str("os_version"),
                it.str("ip"), it.str("last_active"), it.optBoolean("is_current"))
        } }
    }
}
