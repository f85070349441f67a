/*
 * Requests an explanation of the placed wordbank words and stores it in ans.wbExplanation;
 * failures leave it unchanged.
 */
package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.Graph
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun explainWordbank(ans: AnswerState, part: LearnStep.Wordbank, ordered: List<String>) {
    try {
        val token = Graph.auth.validAccessToken() ?: return
        // wbPlaced holds indexes into ordered, mapped here to the words themselves.
        ans.wbExplanation = LearnService.wordbankExplain(part.item.id, ans.wbPlaced.map { ordered[it] }, token)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
    } finally {
        // Reached after success, an early return, cancellation or an error.
        ans.wbExplaining = false
    }
}
