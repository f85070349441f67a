package com.lorvero.lorvero.ui.circle

/** 动态评论 */
data class MomentComment(val id: Int, val userId: Int, val nickname: String, val content: String)
