/*
 * Holds the news feed state as StateFlows for the UI and fetches pages through NewsService, using
 * a token from Graph.auth. reload resets paging and replaces the list with page 1, while
 * loadMoreIfNeeded appends later pages and skips items whose id is already listed. A generation
 * counter, bumped by each reload, lets a paging fetch that finishes after a reload discard its
 * result. Like, favorite and follow actions write an optimistic copy through updateArticle, then
 * apply the server's values or restore the original article on failure.
 */
package com.lorvero.lorvero.ui.news

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 资讯 feed 的状态管理。tab 或筛选变化时 [reload]，
 * 接近列表底部时 [loadMoreIfNeeded] 追加。点赞/收藏/关注走 [NewsService] 并做乐观更新。
 */
class NewsViewModel : ViewModel() {

    private val _articles = MutableStateFlow<List<NewsArticle>>(emptyList())
    /** 当前列表（含追加的分页项）。 */
    val articles: StateFlow<List<NewsArticle>> = _articles

    private val _categories = MutableStateFlow<List<NewsCategory>>(emptyList())
    /** 分类列表（返回为空时保留上次的）。 */
    val categories: StateFlow<List<NewsCategory>> = _categories

    private val _hot = MutableStateFlow<List<NewsHotItem>>(emptyList())
    /** 热门榜（仅推荐 tab 更新）。 */
    val hot: StateFlow<List<NewsHotItem>> = _hot

    private val _loading = MutableStateFlow(false)
    /** 首屏/分页加载中。 */
    val loading: StateFlow<Boolean> = _loading

    private val _tab = MutableStateFlow("recommend")
    /** 当前 tab，默认 recommend。 */
    val tab: StateFlow<String> = _tab

    private val _sub = MutableStateFlow<String?>(null)
    /** 当前子分类筛选；null = 全部。 */
    val sub: StateFlow<String?> = _sub

    /**
     * Last page number merged into the list; reload sets it back to 1.
     */
    private var page = 1
    /**
     * Cleared by setSingle or by a response reporting no more pages, either of which stops
     * loadMoreIfNeeded.
     */
    private var hasMore = true
    /**
     * Set only after a successful reload or by setSingle, so a failed first load lets ensureLoaded
     * try again.
     */
    private var loaded = false
    private val seenViewIds = HashSet<Int>()
    /**
     * Incremented at the start of each reload; paging coroutines compare their captured value
     * against it.
     */
    private var generation = 0

    /** 尚未加载过时加载一次。 */
    fun ensureLoaded() {
        if (!loaded) reload()
    }

    /** 只显示给定的单篇：跳过 feed 拉取，不再分页追加。 */
    fun setSingle(article: NewsArticle) {
        _articles.value = listOf(article)
        loaded = true
        hasMore = false
    }

    /** 切换 tab：清空子分类并重拉第一页。 */
    fun switchTab(newTab: String) {
        // Selecting the tab that is already active returns without clearing the filter or
        // fetching.
        if (newTab == _tab.value) return
        _tab.value = newTab
        _sub.value = null
        reload()
    }

    /** 子分类筛选；null = 全部。切换后重拉第一页。 */
    fun switchSub(newSub: String?) {
        if (newSub == _sub.value) return
        _sub.value = newSub
        reload()
    }

    /** 用当前 tab + 子分类重新拉第一页。 */
    fun reload() {
        viewModelScope.launch {
            // Bumping the generation here makes any paging fetch still in flight drop its result
            // and leave _loading alone.
            generation += 1
            page = 1
            hasMore = true
            _loading.value = true
            try {
                val token = Graph.auth.validAccessToken()
                val d = NewsService.feed(tab = _tab.value, sub = _sub.value, query = null, page = 1, token = token)
                _articles.value = d.list
                hasMore = d.hasMore
                // An empty category list in the response leaves the previous categories in place.
                if (d.categories.isNotEmpty()) _categories.value = d.categories
                if (_tab.value == "recommend") _hot.value = d.hot
                loaded = true
            } catch (e: Exception) {
                // 失败时保留现有列表
            } finally { _loading.value = false }
        }
    }

    /** 滚到尾部附近时追加下一页。 */
    fun loadMoreIfNeeded(current: NewsArticle) {
        val list = _articles.value
        val idx = list.indexOfFirst { it.id == current.id }
        // Loads only when current is among the last three items: with 20 items, indexes 17 to 19
        // pass and 16 returns. A missing item gives -1, which returns unless the list has at most
        // two items, e.g. size 2 gives a bound of -1.
        if (!hasMore || _loading.value || idx < list.size - 3) return
        viewModelScope.launch {
            // Captured before the fetch so the check after it can tell whether a reload started
            // meanwhile.
            val gen = generation
            _loading.value = true
            try {
                // The page number advances only after a successful fetch, and the next call
                // requests the page after it.
                val next = page + 1
                val token = Graph.auth.validAccessToken()
                val more = NewsService.feed(tab = _tab.value, sub = _sub.value, query = null, page = next, token = token)
                if (gen != generation) return@launch
                val existingIds = _articles.value.map { it.id }.toSet()
                // Filtering by existing ids keeps overlapping pages from duplicating items.
                _articles.value = _articles.value + more.list.filter { it.id !in existingIds }
                page = next
                hasMore = more.hasMore
            } catch (e: Exception) {
                // 失败时保留现有列表
            } finally { if (gen == generation) _loading.value = false }
        }
    }

    /** 上报阅读。每篇每次进程最多上报一次。 */
    fun trackView(article: NewsArticle) {
        // HashSet.add returns false for an id already present, so repeats skip the network call;
        // the set lives as long as this ViewModel.
        if (!seenViewIds.add(article.id)) return
        viewModelScope.launch {
            val token = Graph.auth.validAccessToken()
            NewsService.track(article.id, "view", token)
        }
    }

    /** 用更新后的副本替换列表中同 id 的项。 */
    fun updateArticle(updated: NewsArticle) {
        // An id not in the list leaves the list unchanged.
        _articles.value = _articles.value.map { if (it.id == updated.id) updated else it }
    }

    /** 点赞切换，失败回滚。未登录调 [onNeedLogin]。 */
    fun toggleLike(article: NewsArticle, onNeedLogin: () -> Unit) {
        viewModelScope.launch {
            // Without a token the callback runs and nothing is changed locally.
            val token = Graph.auth.validAccessToken() ?: return@launch onNeedLogin()
            val nowOn = !article.isLiked
            // Example: 10 likes and not liked gives liked with 11; already liked gives 9.
            val newCount = article.likeCount + if (nowOn) 1 else -1
            val optimistic = article.copy(isLiked = nowOn, likeCount = newCount)
            updateArticle(optimistic)
            // On success the server's liked flag and count replace the guess; on failure the
            // untouched original article is written back.
            runCatching { NewsService.toggleLike(token, article.id) }
                .onSuccess { (liked, count) -> updateArticle(optimistic.copy(isLiked = liked, likeCount = count)) }
                .onFailure { updateArticle(article) }   // 回滚
        }
    }

    /** 收藏切换，失败回滚。未登录调 [onNeedLogin]。 */
    fun toggleFavorite(article: NewsArticle, onNeedLogin: () -> Unit) {
        viewModelScope.launch {
            val token = Graph.auth.validAccessToken() ?: return@launch onNeedLogin()
            val nowOn = !article.isFavorited
            // As with likes, favoriteCount moves by one toward the new state until the server's
            // pair replaces it.
            val newCount = article.favoriteCount + if (nowOn) 1 else -1
            val optimistic = article.copy(isFavorited = nowOn, favoriteCount = newCount)
            updateArticle(optimistic)
            runCatching { NewsService.toggleFavorite(token, article.id) }
                .onSuccess { (fav, count) -> updateArticle(optimistic.copy(isFavorited = fav, favoriteCount = count)) }
                .onFailure { updateArticle(article) }
        }
    }

    /** 关注切换作者，失败回滚。未登录调 [onNeedLogin]。 */
    fun toggleFollow(article: NewsArticle, onNeedLogin: () -> Unit) {
        viewModelScope.launch {
            val token = Graph.auth.validAccessToken() ?: return@launch onNeedLogin()
            val optimistic = article.copy(publisher = article.publisher.copy(isFollowing = !article.publisher.isFollowing))
            updateArticle(optimistic)
            // On success every listed article by this publisher gets the returned follow flag; on
            // failure only this article is restored.
            runCatching { NewsService.toggleFollow(token, article.publisher.id) }
                .onSuccess { fol ->
                    _articles.value = _articles.value.map {
                        if (it.publisher.id == article.publisher.id) it.copy(publisher = it.publisher.copy(isFollowing = fol)) else it
                    }
                }
                .onFailure { updateArticle(article) }
        }
    }

    /** 上报分享：乐观 +1 分享数。 */
    fun trackShare(article: NewsArticle) {
        // The count rises before the request and is never reverted; the track call is made even
        // with a null token.
        updateArticle(article.copy(shareCount = article.shareCount + 1))
        viewModelScope.launch {
            val token = Graph.auth.validAccessToken()
            NewsService.track(article.id, "share", token)
        }
    }
}
