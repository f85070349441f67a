/*
 * Posts a shop-visibility toggle to the merchant endpoint and writes the outcome into three
 * Compose states. Success sets visibility to want; any thrown error reverts it to !want and shows
 * the error text.
 */
package com.lorvero.lorvero.ui.profile

import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

import org.json.JSONObject

/** 店铺显示状态切换：成功时设为 want 并显示服务器消息，失败时回滚为 !want */
internal suspend fun qjtShopToggle(
    want: Boolean,
    shopVisible: MutableState<Boolean>,
    tip: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val body = JSONObject()
            .put("action", "qjt_shop_toggle")
            .put("qjt_shop_visible", if (want) 1 else 0)
            .toString()
        val res = JSONObject(Graph.api.postJson("/api/v1/app-merchant.php", body, Graph.auth.validAccessToken()))
        // A false or missing success flag becomes an exception, so the catch handles it like a
        // network failure.
        if (!res.optBoolean("success")) throw IllegalStateException(res.optString("message", "操作失败"))
        shopVisible.value = want
        // An empty server message yields null, hiding the tip.
        tip.value = res.optString("message").takeIf { it.isNotEmpty() }
    } catch (e: Throwable) {
        shopVisible.value = !want // 失败回滚
        tip.value = e.message ?: "操作失败"
    }
    // Runs after both paths, so the caller's busy flag is always released.
    busy.value = false
}
