/*
 * Holds the home screen's config and paged feed as state flows and fetches both from the app's
 * API. ensureLoaded runs the config-then-feed load once, refresh repeats it while raising the
 * refreshing flag, and loadMoreIfNeeded appends the next page. All three feed paths go through
 * loadFeed, which shares nextCursor, hasMore and loadingMore.
 */
package com.lorvero.lorvero.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvero.lorvero.Graph
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {
    private val _config = MutableStateFlow<HomeConfig?>(null)
    val config: StateFlow<HomeConfig?> = _config

    private val _items = MutableStateFlow<List<FeedItem>>(emptyList())
    val items: StateFlow<List<FeedItem>> = _items

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    private var loaded = false
    fun ensureLoaded() {
        if (loaded) return
        // Set before launching, so a second call made while the first load is still running does
        // not start another.
        loaded = true
        viewModelScope.launch {
            runCatching { HomeConfig.parse(Graph.api.get("/api/v1/app-home-config.php")) }
                .onSuccess { _config.value = it }
            loadFeed(reset = true)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            _refreshing.value = true
            runCatching { HomeConfig.parse(Graph.api.get("/api/v1/app-home-config.php")) }
                .onSuccess { _config.value = it }
            loadFeed(reset = true)
            _refreshing.value = false
        }
    }

    private var nextCursor: String? = null
    private var hasMore = true
    private var loadingMore = false
    private var refreshTime = 0L

    fun loadMoreIfNeeded(item: FeedItem) {
        if (!hasMore || loadingMore) return
        // Only the item that is currently last triggers a page fetch, and hasMore and loadingMore
        // stop repeat fetches.
        if (item.id == _items.value.lastOrNull()?.id) {
            viewModelScope.launch { loadFeed(reset = false) }
        }
    }

    private suspend fun loadFeed(reset: Boolean) {
        // A reset that arrives while a page load is running is dropped, so refresh can finish
        // without reloading the feed.
        if (loadingMore) return
        loadingMore = true
        try {
            // A reset always starts from the empty cursor and ignores nextCursor.
            val cursor = if (reset) "" else nextCursor.orEmpty()
            val url = "/api/v1/app-home-feed.php?limit=20&cursor=${URLEncoder.encode(cursor, "UTF-8")}"
            val page = FeedPage.parse(Graph.api.get(url))
            nextCursor = page.nextCursor
            refreshTime = page.refreshTime
            hasMore = page.hasMore
            _items.value = if (reset) page.items else {
                // Items whose id is already shown are dropped, so overlapping pages add no
                // duplicates.
                val ids = _items.value.map { it.id }.toHashSet()
                _items.value + page.items.filter { it.id !in ids }
            }
        } catch (_: Exception) {
            // Clearing loaded only when a reset leaves nothing on screen lets the next
            // ensureLoaded call retry.
            if (reset && _items.value.isEmpty()) loaded = false
        } finally {
            loadingMore = false
        }
    }
}
