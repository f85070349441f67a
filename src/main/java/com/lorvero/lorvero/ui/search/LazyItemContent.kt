/*
 * Draws one list item: the image at the given index, loaded by uri into a fixed 92 dp square with
 * 8 dp rounded corners, which passes that uri to onShot on tap.
 */
package com.lorvero.lorvero.ui.search

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

internal class LazyItemContent(private val items: List<GalleryImage>, private val onShot: (Uri) -> Unit) {

  @Composable
  fun LazyItemScope.Content(index: Int) {
    val image = items[index]
    AsyncImage(
      model = image.uri,
      contentDescription = null,
      contentScale = ContentScale.Crop,
      modifier = Modifier.size(92.dp).clip(RoundedCornerShape(8.dp)).clickable { onShot(image.uri) },
    )
  }
}
