/*
 * Calls onLoadMore once and returns its Unit result; nothing here suspends.
 */
package com.lorvero.lorvero.ui.search

internal suspend fun loadMoreGoodsResults(onLoadMore: () -> Unit) = onLoadMore()
