/*
 * Reports an article and toasts the result.
 */
package com.lorvero.lorvero.ui.news

import android.content.Context
import android.widget.Toast
import com.lorvero.lorvero.ui.common.ugcReport

/** 举报文章，并提示结果。 */
internal suspend fun reportArticle(ctx: Context, article: NewsArticle, reason: String) {
    // The returned string becomes the toast text, and any thrown error gives the fixed failure
    // message.
    val msg = runCatching { ugcReport("news_article", article.id, reason) }
        .getOrDefault("提交失败，请重试")
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}
