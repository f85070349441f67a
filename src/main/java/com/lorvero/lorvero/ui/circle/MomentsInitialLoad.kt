/*
 * Holds the moments tab's state holders and user id, and on invoke hands them unchanged to
 * loadMoments with append = false.
 */
package com.lorvero.lorvero.ui.circle

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class MomentsInitialLoad(
    private val momentsLoading: MutableState<Boolean>,
    private val userId: Int,
    private val momentsPage: MutableIntState,
    private val momentsHasMore: MutableState<Boolean>,
    private val moments: MutableState<List<Moment>>,
    private val momentsLoaded: MutableState<Boolean>,
) {
    /**
     * Declared suspend, so it must be called from a coroutine; the state holders are passed as
     * references, so anything loadMoments writes to them is seen by every other holder.
     */
    suspend operator fun invoke() {
        loadMoments(
            momentsLoading,
            userId,
            momentsPage,
            momentsHasMore,
            moments,
            momentsLoaded,
            append = false,
        )
    }
}
