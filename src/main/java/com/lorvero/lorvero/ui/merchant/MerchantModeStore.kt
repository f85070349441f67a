/*
 * Keeps the merchant-mode flag in a StateFlow backed by private SharedPreferences. Until init
 * runs, on reads false whatever was saved.
 */
package com.lorvero.lorvero.ui.merchant

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 端侧记忆「登录卖家 / 登录买家」的选择。
 *
 * 默认是买家（关）。
 */
object MerchantModeStore {
    private const val PREF = "merchant_mode"
    private const val KEY = "merchant_mode_on"

    private val _on = MutableStateFlow(false)
    val on: StateFlow<Boolean> = _on

    /** 启动时读取上次选择。 */
    fun init(context: Context) {
        _on.value = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY, false)
    }

    /** 切换商家模式并保存。 */
    fun set(context: Context, value: Boolean) {
        _on.value = value
        // apply writes in the background, while the flow above updates at once, so observers see
        // the new value first.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY, value).apply()
    }
}
