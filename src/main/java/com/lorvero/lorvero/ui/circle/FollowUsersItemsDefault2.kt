/*
 * Maps a list index to the key computed for that item; out-of-range indexes throw.
 */
package com.lorvero.lorvero.ui.circle

class FollowUsersItemsDefault2(private val key: (FollowUser) -> Any, private val items: List<FollowUser>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
