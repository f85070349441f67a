/*
 * Holds one comment and its author; replies nest the same type, forming a tree.
 */
package com.lorvero.lorvero.ui.circle

data class CommentItem(
    val id: Int,
    val userId: Int,
    val nickname: String,
    val avatarUrl: String?,
    val content: String,
    val createdAt: String,
    val replyNickname: String?,
    val replies: List<CommentItem>
)
