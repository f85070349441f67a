package com.lorvero.lorvero.ui.shop

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

/** Retry for one item: clear its AI error and run generation again for that item only. */
internal suspend fun reapplyBatchAndGenerate(
    page: Int,
    batch: MutableState<List<BatchItem>>,
    context: Context,
    categoryId: MutableIntState,
) {
    // Without a token the item is left untouched and keeps its old error.
    val token = Graph.auth.validAccessToken() ?: return
    // Cleared before generating, so an earlier error does not outlive the retry.
    batch.value = batch.value.mapIndexed { i, item ->
        if (i == page) item.copy(aiError = null) else item
    }
    generateOne(batch, context, categoryId, page, token)
}
