/*
 * Forwards a learn comment violation report to the shared UGC report call.
 */
package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.ui.common.ugcReport

/** 上报 UGC 评论违规（kind=learn_comment），失败时忽略。 */
internal suspend fun reportComment(cid: Int, reason: String) {
    runCatching { ugcReport("learn_comment", cid, reason) }
}
