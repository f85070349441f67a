/*
 * Renders one uploaded image per lazy list index. The index selects a key and image pair from
 * items, and tapping the close icon removes that key from existingImages. Reads come from the
 * fixed items list, while removals write only to the shared state.
 */
package com.lorvero.lorvero.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

internal class ShopPublishFormItemContent(
    private val items: List<Pair<String, String>>,
    private val existingImages: MutableState<List<Pair<String, String>>>
) {
    // Item content for an already uploaded image: thumbnail with a remove button in the top end corner.
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val (key, image) = items[index]
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            // Crops the image to fill a 76 dp square with 8 dp rounded corners.
            AsyncImage(
                model = image,
                contentDescription = null,
                modifier = Modifier.size(76.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            // Remembered by key, so each row reuses one handler until its key changes.
            val onRemove = remember(key) { ExistingImageRemover(existingImages, key) }
            // Modifier order matters: an outer 3 dp inset from the corner, a 17 dp circle as the
            // click target, and 2 dp inner padding that leaves a 13 dp glyph.
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "移除",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(3.dp)
                    .size(17.dp)
                    .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                    .clickable(onClick = onRemove)
                    .padding(2.dp),
                tint = Color.White
            )
        }
    }
}
