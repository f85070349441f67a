/*
 * Loads the first page of notices for one group.
 */
package com.lorvero.lorvero.ui.messages

import androidx.compose.runtime.MutableState

/**
 * Passes appendMore = false to noticesScreenLoad and hands group and all three states through as
 * given.
 */
internal suspend fun loadNoticesFirstPage(
    group: String,
    page: MutableState<Int>,
    items: MutableState<List<InteractionItem>>,
    hasMore: MutableState<Boolean>,
) = noticesScreenLoad(group, page, items, hasMore, appendMore = false)
