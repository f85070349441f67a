package com.lorvero.lorvero.ui.circle

// Maps a list index to the content type of the item at that index.
class FollowItemsContentType(
    private val contentType: (FollowUser) -> Any?,
    private val items: List<FollowUser>,
) : (Int) -> Any? {
    /**
     * index must lie within the list given at construction, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
