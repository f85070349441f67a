package com.lorvero.lorvero.ui.circle

import kotlinx.coroutines.CoroutineScope

/**
 * Delegates entirely to the view model's loadMoreIfNeeded with the same moment.
 */
suspend fun CoroutineScope.loadMoreIfNeeded(vm: CircleViewModel, moment: Moment) {
    vm.loadMoreIfNeeded(moment)
}
