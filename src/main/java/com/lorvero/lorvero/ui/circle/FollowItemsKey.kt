package com.lorvero.lorvero.ui.circle

// Maps a list index to the key of the item at that index.
class FollowItemsKey(
    private val key: (FollowUser) -> Any,
    private val items: List<FollowUser>,
) : (Int) -> Any {
    /**
     * index must lie within the list given at construction, or items[index] throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
