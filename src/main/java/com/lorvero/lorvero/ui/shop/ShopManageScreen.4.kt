/*
 * Renders one product entry of a shop management list as a card: the top row shows the cover,
 * name, a status tag, the category line and an overflow menu, and the bottom row shows stock,
 * retail price, gross profit with margin, and a qjt visibility marker. ProductRow holds only one
 * piece of local state, whether its menu is open, and reports every user choice through five
 * callback lambdas passed in by the caller. The menu's items are chosen from card.status and
 * card.qjtVisible at each recomposition. statusColor turns the status string into the colour used
 * for the status tag's text and border.
 */
package com.lorvero.lorvero.ui.shop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ProductRow(
    card: ShopProductCard,
    onRestore: () -> Unit,
    onEdit: () -> Unit,
    onToggleStatus: () -> Unit,
    onToggleQjt: () -> Unit,
    onDelete: () -> Unit,
) {
    // Remembered per row, so the open state survives recomposition but starts closed again if this
    // row leaves composition and comes back.
    var menuExpanded by remember { mutableStateOf(false) }

    Surface(
        tonalElevation = 1.dp,
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Row A: Cover + Name + Status Tag + Menu
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The cover is drawn at a fixed 64dp square so every row lines up regardless of
                // the image's own size.
                LosProductImage(
                    url = card.cover,
                    contentDescription = card.name,
                    width = 64.dp,
                    height = 64.dp,
                )
                Spacer(Modifier.width(12.dp))
                // Weight 1 gives this column all width left between the image and the menu button,
                // so long names ellipsize here instead of pushing the button out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f, fill = false) lets the name shrink and ellipsize when space
                        // runs short, so the status tag stays visible, but does not stretch a
                        // short name, so the tag sits right after it.
                        Text(
                            card.name,
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        Spacer(Modifier.width(6.dp))
                        // A disabled chip serves as a static tag: onClick never fires, and the
                        // label colour is set through the disabled slot. The border uses the same
                        // status colour at 0.55 alpha.
                        AssistChip(
                            onClick = {},
                            enabled = false,
                            label = { Text(card.statusLabel, fontSize = 10.sp) },
                            colors = AssistChipDefaults.assistChipColors(
                                disabledLabelColor = statusColor(card.status),
                            ),
                            border = AssistChipDefaults.assistChipBorder(
                                enabled = false,
                                disabledBorderColor = statusColor(card.status).copy(alpha = 0.55f),
                            ),
                            modifier = Modifier.height(20.dp),
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    // A category code that is empty or only whitespace is shown as "-", e.g. "  "
                    // gives "-" before the separator and label.
                    Text(
                        "归档: ${card.categoryCode.ifBlank { "-" }} · ${card.categoryLabel}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Wrapping the button and the menu in one Box anchors the dropdown to the button's
                // position.
                Box {
                    IconButton(
                        onClick = { menuExpanded = true },
                        modifier = Modifier.size(28.dp),
                    ) {
                        Icon(
                            Icons.Default.MoreVert,
                            contentDescription = "更多",
                            tint = MaterialTheme.colorScheme.secondary,
                        )
                    }
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false },
                    ) {
                        // Status is matched as an exact string. Only "deleted" switches the menu
                        // to the single restore item, so a card with any other status, even an
                        // unknown one, gets the full set.
                        if (card.status == "deleted") {
                            DropdownMenuItem(
                                text = { Text("恢复") },
                                onClick = { menuExpanded = false; onRestore() },
                            )
                        } else {
                            DropdownMenuItem(
                                text = { Text("编辑商品") },
                                onClick = { menuExpanded = false; onEdit() },
                            )
                            // The label flips on status: "active" shows one text, while "inactive"
                            // or any other non-deleted status shows the other. Both call the same
                            // onToggleStatus.
                            DropdownMenuItem(
                                text = { Text(if (card.status == "active") "下架" else "上架") },
                                onClick = { menuExpanded = false; onToggleStatus() },
                            )
                            // The qjt toggle is offered only for active products. Its label
                            // follows card.qjtVisible.
                            if (card.status == "active") {
                                DropdownMenuItem(
                                    text = { Text(if (card.qjtVisible) "从侨聚通收起" else "在侨聚通展示") },
                                    onClick = { menuExpanded = false; onToggleQjt() },
                                )
                            }
                            DropdownMenuItem(
                                text = { Text("删除", color = MaterialTheme.colorScheme.error) },
                                onClick = { menuExpanded = false; onDelete() },
                            )
                        }
                    }
                }
            }

            // In the bottom row, a stock of 5 or less, including zero or a negative count, is
            // drawn bold in the same colour statusColor gives "deleted".
            Spacer(Modifier.height(10.dp))

            // Row B: Stock -> Price (gross margin) -> QJT tag
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Stock
                Text(
                    "库存: ${card.stock}",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (card.stock <= 5) Color(0xFFEF5350) else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (card.stock <= 5) FontWeight.Bold else FontWeight.Normal,
                )
                Spacer(Modifier.width(16.dp))

                // Price & Profit margin
                Column(modifier = Modifier.weight(1f)) {
                    // String.format uses the default locale and one decimal, e.g. a price of 12.34
                    // prints as "12.3".
                    Text(
                        "零售价: ${String.format("%.1f", card.price)}",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Gross profit is retail price minus listing price and goes negative when the
                    // listing price is higher.
                    val profit = card.price - card.listingPrice
                    // The margin is a percentage of the retail price truncated toward zero by
                    // toInt. For price 30.0 and listingPrice 20.0, profit is 10.0 and 33.33
                    // becomes 33. A price of zero or below yields 0, which avoids dividing by
                    // zero.
                    val margin = if (card.price > 0) ((profit / card.price) * 100).toInt() else 0
                    Text(
                        "毛利: ${String.format("%.1f", profit)} ($margin%)",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.Gray.copy(alpha = 0.8f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // QJT status chip
                if (card.qjtVisible) {
                    // Same static-chip pattern as the status tag, but here the label colour is set
                    // directly on the Text rather than through chip colours.
                    AssistChip(
                        onClick = {},
                        enabled = false,
                        label = { Text("侨聚通展示中", fontSize = 10.sp, color = Color(0xFFFACC15)) },
                        border = AssistChipDefaults.assistChipBorder(
                            enabled = false,
                            disabledBorderColor = Color(0xFFFACC15).copy(alpha = 0.55f),
                        ),
                        modifier = Modifier.height(20.dp),
                    )
                } else {
                    // When the product is not shown on qjt, plain gray text takes the chip's
                    // place, so the row keeps a trailing marker either way.
                    Text(
                        text = "闲置上架",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.Gray,
                    )
                }
            }
        }
    }
}

/**
 * Any status outside the three known strings falls to the else colour rather than failing.
 */
private fun statusColor(status: String): Color = when (status) {
    "active" -> Color(0xFF34D399)
    "inactive" -> Color(0xFFE8A33D)
    "deleted" -> Color(0xFFEF5350)
    else -> Color(0xFF7BA8E0)
}
