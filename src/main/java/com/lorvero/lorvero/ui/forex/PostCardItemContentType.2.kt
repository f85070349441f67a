/*
 * Maps a grid index to the content type of that list item.
 */
package com.lorvero.lorvero.ui.forex

private class PostCardItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? { override fun invoke(p1: Int): Any? = contentType(items[p1]) }
