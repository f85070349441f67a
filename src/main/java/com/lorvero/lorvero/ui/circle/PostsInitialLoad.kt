/*
 * Bundles the user id with the posts tab's page counter, more-available flag, feed list and loaded
 * flag, and passes them to loadPosts with append = false on each invoke.
 */
package com.lorvero.lorvero.ui.circle

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.ui.home.FeedItem

internal class PostsInitialLoad(
    private val userId: Int,
    private val postsPage: MutableIntState,
    private val postsHasMore: MutableState<Boolean>,
    private val posts: MutableState<List<FeedItem>>,
    private val postsLoaded: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        loadPosts(
            userId,
            postsPage,
            postsHasMore,
            posts,
            postsLoaded,
            append = false,
        )
    }
}
