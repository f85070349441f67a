/*
 * Keeps a paged feed of moments as a StateFlow and fills it from the server API. ensureLoaded
 * fetches the first page once, refresh reloads from page 1, and loadMoreIfNeeded fetches the next
 * page when the last shown item is reached. All three go through load, and its loading flag lets
 * only one request run at a time. Deleting and liking change the list at once and put back the
 * earlier list if the server call fails.
 */
package com.lorvero.lorvero.ui.circle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder

class CircleViewModel : ViewModel() {
    private val _items = MutableStateFlow<List<Moment>>(emptyList())
    val items: StateFlow<List<Moment>> = _items
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    /**
     * Last page number that was applied; load asks for page + 1 when appending.
     */
    private var page = 1
    private var hasMore = true
    private var loading = false
    /**
     * Marks that the first load has started; load clears it again if a reset fails while the list
     * is still empty, so a later ensureLoaded retries.
     */
    private var loaded = false

    fun ensureLoaded() {
        if (loaded) return
        loaded = true
        viewModelScope.launch { load(reset = true) }
    }

    fun refresh() {
        viewModelScope.launch {
            _refreshing.value = true
            load(reset = true)
            _refreshing.value = false
        }
    }

    fun loadMoreIfNeeded(moment: Moment) {
        // Only the last item starts paging: with ids [5, 4, 3], only moment 3 does, and never
        // while a request runs or after the server sent has_more false.
        if (hasMore && !loading && moment.id == _items.value.lastOrNull()?.id) {
            viewModelScope.launch { load(reset = false) }
        }
    }

    private suspend fun load(reset: Boolean) {
        // A second call while one is running returns at once, so page cannot advance twice.
        if (loading) return
        loading = true
        try {
            val next = if (reset) 1 else page + 1
            val token = Graph.auth.validAccessToken()
            // Adds the viewer city, URL-encoded, only when it is set and not empty; otherwise the
            // query carries just the page.
            val cityParam = ViewerCityStore.cidade?.takeIf { it.isNotEmpty() }?.let {
                "&viewer_cidade=" + URLEncoder.encode(it, "UTF-8")
            } ?: ""
            val body = Graph.api.get("/api/v1/app-moments-feed.php?page=$next$cityParam", token)
            val json = JSONObject(body)
            // On an unsuccessful reply the list, page and hasMore stay unchanged.
            if (!json.optBoolean("success")) return
            val arr = json.optJSONArray("items") ?: return
            // Entries that are not objects or that fail Moment.parse are dropped one by one rather
            // than failing the whole page.
            val list = (0 until arr.length()).mapNotNull { i ->
                runCatching { Moment.parse(arr.optJSONObject(i) ?: return@mapNotNull null) }.getOrNull()
            }
            page = next
            hasMore = json.optBoolean("has_more", false)
            _items.value = if (reset) {
                list
            } else {
                // Append only entries whose id is not already in the list
                val ids = _items.value.map { it.id }.toHashSet()
                // With ids [3, 2] shown and a next page of [2, 1], the result is [3, 2, 1].
                _items.value + list.filter { it.id !in ids }
            }
        } catch (_: Exception) {
            if (reset && _items.value.isEmpty()) loaded = false
        } finally {
            loading = false
        }
    }

    fun removeByUser(userId: Int) {
        _items.value = _items.value.filterNot { it.user.id == userId }
    }

    /** 删除动态；失败时恢复列表，并通过 onError 回传失败原因。 */
    fun deleteMoment(momentId: Int, onError: (String) -> Unit = {}) {
        val old = _items.value
        // Removes the item before the request so the UI updates at once; old is kept so it can be
        // restored.
        _items.value = old.filterNot { it.id == momentId }
        viewModelScope.launch {
            // Without a token the item is put back and onError is not called.
            val token = Graph.auth.validAccessToken() ?: run {
                _items.value = old; return@launch
            }
            val result = runCatching {
                val res = Graph.api.deleteJson(
                    "/api/v1/moments.php",
                    JSONObject().put("id", momentId).toString(),
                    token
                )
                val obj = JSONObject(res)
                if (!obj.optBoolean("success")) throw IllegalStateException(obj.optString("message", "删除失败"))
            }
            if (result.isFailure) {
                _items.value = old
                onError(result.exceptionOrNull()?.message ?: "删除失败，请重试")
            }
        }
    }

    fun bumpCommentCount(momentId: Int) {
        _items.value = _items.value.map {
            if (it.id == momentId) it.copy(commentCount = it.commentCount + 1) else it
        }
    }

    fun toggleLike(moment: Moment, onNeedLogin: () -> Unit) {
        if (Graph.auth.user.value == null) { onNeedLogin(); return }
        val old = _items.value
        // Flips the like locally and moves the count by one: liked with 10 likes becomes unliked
        // with 9.
        _items.value = old.map {
            if (it.id == moment.id) {
                val d = if (it.isLiked) -1 else 1
                it.copy(isLiked = !it.isLiked, likeCount = it.likeCount + d)
            } else it
        }
        viewModelScope.launch {
            runCatching {
                val token = Graph.auth.validAccessToken() ?: throw IllegalStateException()
                val res = Graph.api.postJson("/api/v1/moment-like.php",
                    JSONObject().put("moment_id", moment.id).toString(), token)
                val obj = JSONObject(res)
                if (!obj.optBoolean("success")) throw IllegalStateException()
                val liked = obj.optBoolean("liked")
                val count = obj.optInt("count")
                // The server's liked flag and count replace the local guess; any failure,
                // including a missing token, restores the list captured before the toggle.
                _items.value = _items.value.map {
                    if (it.id == moment.id) it.copy(isLiked = liked, likeCount = count) else it
                }
            }.onFailure { _items.value = old }
        }
    }
}
