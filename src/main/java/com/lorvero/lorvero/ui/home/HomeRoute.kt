/*
 * The destination a home entry resolves to: a native page or a URL.
 */
package com.lorvero.lorvero.ui.home

/** 首页入口解析出的导航目标: 原生页或外链. */
sealed interface HomeRoute {
    data class Native(val title: String, val query: String) : HomeRoute
    data class Url(val url: String) : HomeRoute
}
