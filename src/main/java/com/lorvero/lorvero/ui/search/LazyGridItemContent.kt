/*
 * Draws one grid cell: the image at the given index, loaded from its uri and cropped to a square,
 * which passes that uri to onShot when tapped.
 */
package com.lorvero.lorvero.ui.search

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

internal class LazyGridItemContent(private val items: List<GalleryImage>, private val onShot: (Uri) -> Unit) {

  @Composable
  fun LazyGridItemScope.Content(index: Int) {
    val image = items[index]
    AsyncImage(
      model = image.uri,
      contentDescription = null,
      contentScale = ContentScale.Crop,
      modifier = Modifier.aspectRatio(1f).clickable { onShot(image.uri) },
    )
  }
}
