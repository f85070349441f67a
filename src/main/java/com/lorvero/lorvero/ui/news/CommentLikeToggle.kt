package com.lorvero.lorvero.ui.news

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

/** 点赞 —— 提交后重新拉取评论以刷新点赞数与状态. */
suspend fun toggleCommentLike(
    onNeedLogin: () -> Unit,
    comment: NewsComment,
    article: NewsArticle,
    comments: MutableState<List<NewsComment>?>,
    loaded: MutableState<Boolean>
) {
    val token = Graph.auth.validAccessToken() ?: run { onNeedLogin(); return }
    // Failures are ignored; the reload below still shows the server's like count and state.
    runCatching { NewsService.toggleCommentLike(token, comment.id) }
    load(article, comments, loaded)
}
