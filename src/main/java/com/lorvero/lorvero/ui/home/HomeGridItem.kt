package com.lorvero.lorvero.ui.home

/** 首页一条快捷宫格 (target 格式见 parseHomeTarget). */
data class HomeGridItem(
    val id: Int,
    val title: String,
    val subtitle: String?,
    val iconUrl: String?,
    val target: String?,
    val color1: String?,
    val color2: String?,
)
