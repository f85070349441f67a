/*
 * Draws one row of a category tab list inside a LazyItemScope, taking an index into items. Whether
 * the row's category id equals activeId decides its background, left strip color, text color and
 * font weight. Tapping an inactive row writes its id to activeId and empties itemsState. Tapping
 * the active row changes nothing. activeId and itemsState are state objects owned by the caller
 * and shared by every row, so each row reads them during composition and redraws when either
 * changes.
 */
package com.lorvero.lorvero.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.theme.lorveroRed

/**
 * The indices passed to invoke must be valid for items. activeId holds the selected category id,
 * and itemsState holds the product card list that gets emptied when the selection changes.
 */
class CategoryTabItemsContent(
    private val items: List<com.lorvero.lorvero.ui.shop.ShopCategory>,
    private val activeId: MutableIntState,
    private val itemsState: MutableState<List<com.lorvero.lorvero.ui.shop.ShopProductCard>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val category = items[index]
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(
                        if (this@CategoryTabItemsContent.activeId.intValue ==
                            category.id
                        ) {
                            // The active row is white and every other row is light grey, so the
                            // selected category stands out from its neighbours.
                            Color.White
                        } else {
                            Color(0xFFF5F6F8)
                        },
                    ).clickable {
                        // Switching category clears the loaded products.
                        if (this@CategoryTabItemsContent.activeId.intValue !=
                            category.id
                        ) {
                            // Both writes sit behind the id check, so tapping the active category
                            // again keeps the list that is already loaded.
                            this@CategoryTabItemsContent.activeId.intValue = category.id
                            this@CategoryTabItemsContent.itemsState.value = emptyList()
                        }
                    },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // This strip is 3 dp wide and 52 dp tall and is drawn on every row. It is only
            // transparent on inactive rows, so labels line up the same way whether a row is
            // selected or not.
            Box(
                Modifier
                    .width(3.dp)
                    .height(52.dp)
                    .background(
                        if (this@CategoryTabItemsContent.activeId.intValue ==
                            category.id
                        ) {
                            lorveroRed
                        } else {
                            Color.Transparent
                        },
                    ),
            )
            // weight(1f) gives the label the width left over after the strip. A long label wraps
            // to at most two lines and then ends in an ellipsis.
            Text(
                text = category.label,
                modifier =
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 4.dp, vertical = 16.dp),
                color =
                    if (this@CategoryTabItemsContent.activeId.intValue ==
                        category.id
                    ) {
                        // The active label is black, while inactive labels are gray.
                        Color.Black
                    } else {
                        Color.Gray
                    },
                fontSize = 13.sp,
                fontWeight =
                    if (this@CategoryTabItemsContent.activeId.intValue ==
                        category.id
                    ) {
                        // Only the active label is semibold, and all other labels use normal
                        // weight.
                        FontWeight.SemiBold
                    } else {
                        FontWeight.Normal
                    },
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
