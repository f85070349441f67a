package com.lorvero.lorvero.ui.home

/** Item key provider for the feed grid. */
class FeedItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The index must be within items; the key comes from the item itself rather than from its
     * position.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
