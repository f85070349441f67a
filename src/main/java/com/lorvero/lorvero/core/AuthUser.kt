package com.lorvero.lorvero.core

/** 当前登录用户；字段与 AuthStore.parseUser 读取的 JSON 键一一对应。 */
data class AuthUser(
    val id: Int,
    val nickname: String,
    val email: String,
    val avatar: String?,
    val merchant_status: String?,
    val merchant_name: String?,
    val merchant_certified: Boolean,
    val realname_verified: Boolean,
    val is_operator: Boolean,
)
