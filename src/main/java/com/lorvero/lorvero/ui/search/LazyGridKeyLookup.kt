/*
 * Maps a lazy grid index to the key returned for that image.
 */
package com.lorvero.lorvero.ui.search

internal class LazyGridKeyLookup(
    private val key: (GalleryImage) -> Any,
    private val items: List<GalleryImage>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
