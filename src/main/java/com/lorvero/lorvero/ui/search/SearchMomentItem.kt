package com.lorvero.lorvero.ui.search

// 搜索结果中的动态条目
data class SearchMomentItem(
    val id: Int, val userId: Int, val nickname: String, val avatarUrl: String?,
    val content: String, val imageUrl: String?, val mediaCount: Int,
)
