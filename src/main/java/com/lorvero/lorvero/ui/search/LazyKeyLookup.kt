/*
 * Maps a lazy list index to the key that key gives for that image.
 */
package com.lorvero.lorvero.ui.search

internal class LazyKeyLookup(
    private val key: (GalleryImage) -> Any,
    private val items: List<GalleryImage>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
