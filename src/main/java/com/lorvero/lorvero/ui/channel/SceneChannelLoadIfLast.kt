package com.lorvero.lorvero.ui.channel

import com.lorvero.lorvero.ui.home.FeedItem
import com.lorvero.lorvero.ui.publish.SceneCategory

// Dispara o load do canal quando o item exibido e o ultimo da lista carregada.
internal suspend fun sceneChannelLoadIfLast(
    item: FeedItem,
    items: androidx.compose.runtime.MutableState<List<FeedItem>>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    hasMore: androidx.compose.runtime.MutableState<Boolean>,
    currentTab: ChannelTab,
    position: androidx.compose.runtime.MutableState<String?>,
    positionGroup: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    jobType: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    companyType: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    housingCat: androidx.compose.runtime.MutableState<SceneCategory?>,
    itemType: androidx.compose.runtime.MutableState<String?>,
    itemGroup: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    serviceType: androidx.compose.runtime.MutableState<String?>,
    serviceGroup: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    productCat: androidx.compose.runtime.MutableState<Pair<Int, String>?>,
    currentKey: String,
    estado: androidx.compose.runtime.MutableState<String?>,
    activeQuery: androidx.compose.runtime.MutableState<String>,
    presetLeftover: androidx.compose.runtime.MutableState<Map<String, String>>,
    cursor: androidx.compose.runtime.MutableState<String?>,
    loaded: androidx.compose.runtime.MutableState<Boolean>,
) {
    val itemId = item.id
    val lastItem = items.value.lastOrNull()
    // This matches by id, so any earlier item with the same id as the last one also triggers the
    // load. On an empty list the last item is null, and the id never equals null, so nothing
    // loads.
    if (itemId == lastItem?.id) {
        // This runs every time the last item is composed again, and repeated calls are not held
        // back here; the last item appends the next page.
        loadSceneChannel(
            loading, hasMore, currentTab, position, positionGroup,
            jobType, companyType, housingCat, itemType, itemGroup, serviceType, serviceGroup, productCat,
            currentKey,
            estado, activeQuery, presetLeftover, cursor, items, loaded, loadMore = true,
        )
    }
}
