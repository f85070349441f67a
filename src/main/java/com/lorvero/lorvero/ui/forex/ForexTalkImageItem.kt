/*
 * Renders one lazy-grid cell showing the image at position idx in items as a square, cropped
 * thumbnail with rounded corners. A small dark circular button sits over its top-right corner, and
 * clicking it passes that cell's URI and the shared imageUris state to removeImage.
 */
package com.lorvero.lorvero.ui.forex

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

private class ForexTalkImageItem(
    private val items: List<Uri>,
    private val imageUris: MutableState<List<Uri>>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, idx: Int) {
        // The idx value must be a valid index into items or this throws; the URI is read once here
        // so the click handler acts on this cell's image.
        val uri = items[idx]
        // The aspectRatio(1f) modifier makes the cell as tall as its grid width, so fillMaxSize
        // below fills a square.
        Box(modifier = Modifier.aspectRatio(1f)) {
            AsyncImage(
                model = uri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            // The button is declared after the image, so it draws on top of it, and the
            // half-transparent black circle keeps it visible over any photo.
            IconButton(
                onClick = { removeImage(uri, imageUris) },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(20.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape)
            ) {
                closeIcon()
            }
        }
    }
}
