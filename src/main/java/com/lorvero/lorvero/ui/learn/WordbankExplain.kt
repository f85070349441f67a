package com.lorvero.lorvero.ui.learn

import com.lorvero.lorvero.Graph

internal suspend fun explainWordbank(ans: AnswerState, part: LearnStep.Wordbank, ordered: List<String>) {
    try {
        val token = Graph.auth.validAccessToken() ?: return
        // wbPlaced holds indices into ordered; they are mapped back to words here.
        ans.wbExplanation = LearnService.wordbankExplain(part.item.id, ans.wbPlaced.map { ordered[it] }, token)
    } catch (_: Throwable) {}
    // Reached after success or a caught error.
    ans.wbExplaining = false
}
