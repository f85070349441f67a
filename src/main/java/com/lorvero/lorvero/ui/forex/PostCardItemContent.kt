/*
 * Shows one grid cell as a square image with rounded corners, taken by index from the list of
 * image addresses.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

/**
 * The index must lie within items; the image is cropped to fill the cell and has no content
 * description.
 */
private class PostCardItemContent(private val items: List<String>) : @Composable (LazyGridItemScope, Int) -> Unit { @Composable override fun invoke(p1: LazyGridItemScope, p2: Int) { val item = items[p2]; AsyncImage(model = item, contentDescription = null, modifier = Modifier.aspectRatio(1f).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop) } }
