package com.lorvero.lorvero.ui.news

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

/** 点赞回复 —— 提交后重新拉取评论. */
suspend fun toggleReplyLike(
    onNeedLogin: () -> Unit,
    comment: NewsComment,
    article: NewsArticle,
    comments: MutableState<List<NewsComment>?>,
    loaded: MutableState<Boolean>
) {
    val token = Graph.auth.validAccessToken() ?: run { onNeedLogin(); return }
    // Errors are dropped here; the reload shows whatever the server now holds.
    runCatching { NewsService.toggleCommentLike(token, comment.id) }
    load(article, comments, loaded)
}
