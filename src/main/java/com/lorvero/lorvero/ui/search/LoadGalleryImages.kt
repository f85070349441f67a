/*
 * Replaces the state's list with the given one, so composables reading it recompose.
 */
package com.lorvero.lorvero.ui.search

import androidx.compose.runtime.MutableState

internal suspend fun loadGalleryImages(images: MutableState<List<GalleryImage>>, list: List<GalleryImage>) {
  images.value = list
}
