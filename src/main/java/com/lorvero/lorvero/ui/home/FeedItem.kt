/*
 * Holds one feed entry as built by FeedPage.parse; only video has a default, null.
 */
package com.lorvero.lorvero.ui.home

data class FeedItem(
    val id: String,
    val type: String,
    val title: String,
    val imageUrl: String?,
    val price: String?,
    val meta: String?,
    val badge: String?,
    val time: String?,
    val detailUrl: String?,
    val video: FeedVideo? = null,
)
