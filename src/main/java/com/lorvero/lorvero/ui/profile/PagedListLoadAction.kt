package com.lorvero.lorvero.ui.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 以 endpoint 与列表状态调用分页加载，最后一个参数为 false */
private suspend fun pagedListLoadAction(
    endpoint: String,
    page: MutableIntState,
    items: MutableState<List<ListedItem>>,
    hasMore: MutableState<Boolean>,
) =
    loadPagedList(endpoint, page, items, hasMore, false)
