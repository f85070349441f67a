package com.lorvero.lorvero.ui.news

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

/** 发表评论/回复 —— 成功后 commentCount +1, 并重新拉取评论. */
suspend fun sendComment(
    onNeedLogin: () -> Unit,
    sending: MutableState<Boolean>,
    article: NewsArticle,
    input: MutableState<String>,
    replyTo: MutableState<NewsComment?>,
    model: NewsViewModel,
    comments: MutableState<List<NewsComment>?>,
    loaded: MutableState<Boolean>,
    context: Context
) {
    // Returns before sending is set, so the flag is never left true on this path.
    val token = Graph.auth.validAccessToken() ?: run { onNeedLogin(); return }
    sending.value = true
    // 失败不抛出, 交给下方 Toast 提示.
    val result = runCatching {
        NewsService.postComment(
            token, article.id, input.value.trim(),
            replyTo.value?.id, replyTo.value?.userId
        )
    }
    if (result.isSuccess) {
        model.updateArticle(article.copy(commentCount = article.commentCount + 1))
        // Input and reply target are cleared only on success, so failed text stays for retry.
        input.value = ""
        replyTo.value = null
        load(article, comments, loaded)
    }
    result.exceptionOrNull()?.let {
        Toast.makeText(context, it.message ?: "发送失败", Toast.LENGTH_SHORT).show()
    }
    // Reached after both success and failure.
    sending.value = false
}
