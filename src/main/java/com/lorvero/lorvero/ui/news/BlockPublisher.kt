package com.lorvero.lorvero.ui.news

import android.content.Context
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException
import com.lorvero.lorvero.ui.common.ugcToggleBlock

/** 拉黑发布者。 */
internal suspend fun blockPublisher(article: NewsArticle, ctx: Context) {
    // Failures show an error toast; cancellation is passed on to the caller.
    runCatching { ugcToggleBlock(article.publisher.id) }
        .onSuccess { Toast.makeText(ctx, "已拉黑该用户，其内容将不再展示", Toast.LENGTH_SHORT).show() }
        .onFailure { e ->
            if (e is CancellationException) throw e
            Toast.makeText(ctx, "拉黑失败，请稍后重试", Toast.LENGTH_SHORT).show()
        }
}
