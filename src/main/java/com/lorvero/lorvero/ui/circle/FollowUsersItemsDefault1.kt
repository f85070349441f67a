/*
 * A function object that ignores its argument and always returns null.
 */
package com.lorvero.lorvero.ui.circle

object FollowUsersItemsDefault1 : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
