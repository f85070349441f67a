/*
 * Maps a lazy list index to its image's content type by applying contentType to that image.
 */
package com.lorvero.lorvero.ui.search

internal class LazyContentTypeLookup(
    private val contentType: (GalleryImage) -> Any?,
    private val items: List<GalleryImage>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
