package com.lorvero.lorvero.ui.home

/** 首页一张轮播卡. */
data class HomeBanner(
    val id: Int,
    val type: String,
    val imageUrl: String?,
    val gradient: List<String>,
    val sloganZh: String?,
    val linkUrl: String?,
)
