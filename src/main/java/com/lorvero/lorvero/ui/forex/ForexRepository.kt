/*
 * Serves the forex screens: lists a page of posts with a freshly validated access token, reports
 * posts or comments through the shared report helper, and exposes the signed-in user id.
 */
package com.lorvero.lorvero.ui.forex

import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.common.ugcReport

/** 汇评页用的数据入口：失败时抛出，调用方 runCatching。 */
object ForexRepository {
    suspend fun listPosts(page: Int): List<FXPost> =
        ForexService.talkList(page, Graph.auth.validAccessToken()).first

    suspend fun reportPost(postId: Int, reason: String): String = ugcReport("forex_post", postId, reason)

    suspend fun reportComment(commentId: Int, reason: String): String =
        ugcReport("forex_post_comment", commentId, reason)
}

/** 汇评的登录态：当前登录用户 id，未登录为 null。 */
object FXSession {
    val userId: Int? get() = Graph.auth.user.value?.id
}
