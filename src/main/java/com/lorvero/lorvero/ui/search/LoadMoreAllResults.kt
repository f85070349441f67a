/*
 * Invokes the supplied onLoadMore callback once and returns, with no suspension point of its own.
 */
package com.lorvero.lorvero.ui.search

internal suspend fun loadMoreAllResults(onLoadMore: () -> Unit) {
    onLoadMore()
}
