package com.lorvero.lorvero.ui.home

/** Content-type provider for the feed grid; every item has no content type. */
class FeedItemContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read still fails on an out-of-range index, even though every item gets a null
        // content type.
        items[index]
        return null
    }
}
