package com.lorvero.lorvero.ui.news

import android.content.Context
import android.widget.Toast
import com.lorvero.lorvero.ui.common.ugcToggleBlock

/** 拉黑发布者。 */
internal suspend fun blockPublisher(article: NewsArticle, ctx: Context) {
    // Failures are swallowed silently. The toast appears only on success.
    runCatching { ugcToggleBlock(article.publisher.id) }
        .onSuccess { Toast.makeText(ctx, "已拉黑该用户，其内容将不再展示", Toast.LENGTH_SHORT).show() }
}
