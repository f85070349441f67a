package com.lorvero.lorvero.ui.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

/**
 * Thin wrapper: forwards the three states with false as last argument.
 */
private suspend fun myCommentsLoadAction(
    page: MutableIntState,
    items: MutableState<List<JSONObject>>,
    hasMore: MutableState<Boolean>,
) =
    loadMyComments(page, items, hasMore, false)
