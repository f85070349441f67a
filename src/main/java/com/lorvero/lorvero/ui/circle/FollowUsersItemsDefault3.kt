/*
 * Maps a list index to the content type computed for that item, which may be null.
 */
package com.lorvero.lorvero.ui.circle

class FollowUsersItemsDefault3(
    private val contentType: (FollowUser) -> Any?,
    private val items: List<FollowUser>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
