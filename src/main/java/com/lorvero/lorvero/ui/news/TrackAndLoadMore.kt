package com.lorvero.lorvero.ui.news

/**
 * Registra a view da notícia e pede a próxima página, se for preciso.
 */
internal fun trackAndLoadMore(vm: NewsViewModel, art: NewsArticle) {
    // The view is tracked for every article, before any paging check.
    vm.trackView(art)
    vm.loadMoreIfNeeded(art)
}
