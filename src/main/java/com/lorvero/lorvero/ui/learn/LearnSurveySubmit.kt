/*
 * Submits the survey answers with the current access token, then clears the submitting flag and
 * either calls onSubmitted or shows the error text.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph

private suspend fun submitLearnSurvey(levelStart: String, selectedScenes: MutableState<Set<String>>, dailyGoal: Int, months: Int, onSubmitted: () -> Unit, submitting: MutableState<Boolean>, errorText: MutableState<String>) {
    runCatching {
        // Without a valid token, this exception goes to onFailure, so a login prompt is shown.
        val token = Graph.auth.validAccessToken() ?: throw Exception("请先登录")
        LearnService.surveySubmit(
            levelStart,
            selectedScenes.value.toList(),
            dailyGoal,
            months,
            token,
        )
    }
        .onSuccess { submitting.value = false; onSubmitted() }
        .onFailure { e ->
            submitting.value = false
            // If the exception has no message, a generic failure text is shown.
            errorText.value = e.message ?: "提交失败"
        }
}
