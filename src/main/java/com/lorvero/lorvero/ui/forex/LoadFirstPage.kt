/*
 * Passes the posts, page and hasMore state holders straight to loadFirst.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.runtime.MutableState

private suspend fun loadFirstPage(
    posts: MutableState<List<FXPost>>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
) = loadFirst(posts, page, hasMore)
