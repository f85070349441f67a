package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LazyGridItemScope.LearnAlphabetGridItem(
    index: Int,
    items: List<LearnItem>,
    selected: MutableState<Int>,
) {
    // The index must lie within items, or this lookup throws.
    val itemVal = items[index]
    // chartRowBg is drawn over white, so any transparency in it blends with white rather than what
    // is behind the cell.
    Column(
        modifier = Modifier
            .height(76.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .background(chartRowBg(itemVal))
            .clickable { selected.value = index },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The letter comes from the position, not the item. Index 0 gives 'A' and 2 gives 'C', so
        // items must be in alphabet order. Past index 25 this yields non-letter characters such as
        // '['.
        Text(
            text = 'A'.plus(index).toString(),
            fontSize = 28.sp,
            fontWeight = FontWeight.Black,
        )
        Text(
            text = itemVal.promptPt,
            color = LearnColor.brand,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
