package com.lorvero.lorvero.ui.circle

// Default content type for list items: always null.
object FollowItemsNullKey : (FollowUser) -> Nothing? {
    /**
     * Ignores the item, so every FollowUser yields the same null value.
     */
    override fun invoke(item: FollowUser): Nothing? = null
}
