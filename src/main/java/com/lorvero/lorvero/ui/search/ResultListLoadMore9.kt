package com.lorvero.lorvero.ui.search

/**
 * onLoadMore is a plain callback, so this never suspends despite its modifier.
 */
internal suspend fun resultListLoadMore9(onLoadMore: () -> Unit) {
    onLoadMore()
}
