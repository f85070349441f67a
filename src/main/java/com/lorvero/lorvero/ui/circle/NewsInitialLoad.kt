/*
 * Keeps the news tab's page counter, more-available flag, article list and loaded flag with the
 * user id, and forwards them to loadNews with append = false.
 */
package com.lorvero.lorvero.ui.circle

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.ui.news.NewsArticle

internal class NewsInitialLoad(
    private val newsPage: MutableIntState,
    private val newsHasMore: MutableState<Boolean>,
    private val userId: Int,
    private val newsList: MutableState<List<NewsArticle>>,
    private val newsLoaded: MutableState<Boolean>,
) {
    /**
     * Arguments follow loadNews's order, which takes the page and more flag before userId.
     */
    suspend operator fun invoke() {
        loadNews(
            newsPage,
            newsHasMore,
            userId,
            newsList,
            newsLoaded,
            append = false,
        )
    }
}
