package com.lorvero.lorvero.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.ui.theme.lorveroRed

@Composable
private fun ProductRow(
    card: ShopProductCard,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onQjtToggle: () -> Unit,
    onDelete: () -> Unit,
    onRestore: () -> Unit,
) {
    // Menu state is remembered per row, so each row's menu opens on its own; every item closes it
    // after running its callback.
    var menuExpanded by remember { mutableStateOf(false) }

    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null or empty image falls back to a grey box of the same 72dp size, so the text column
        // lines up across rows.
        if (!card.image.isNullOrEmpty()) {
            AsyncImage(card.image, null, modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
        } else {
            Box(Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF2F2F2)))
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the text take the remaining width and keeps the menu button at the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(card.nameZh, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This badge shows only for active cards with qjtVisible false; inactive or
                // deleted cards never show it, even when hidden.
                if (card.status == "active" && !card.qjtVisible) {
                    Text("侨聚通已收起", color = lorveroRed, fontSize = 10.sp, modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(lorveroRed.copy(alpha = 0.1f)).padding(horizontal = 5.dp, vertical = 1.5.dp))
                    Spacer(Modifier.width(6.dp))
                }
                // An empty model number is skipped along with its trailing spacer; packText has no
                // emptiness check.
                card.modelNo?.takeIf { it.isNotEmpty() }?.let { Text(it, color = Color(0xFFB0B6BF), fontSize = 10.5.sp); Spacer(Modifier.width(6.dp)) }
                card.packText?.let { Text(it, color = Color.Gray, fontSize = 10.5.sp) }
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(card.priceText, color = lorveroRed, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The sold count appears only when it is above zero.
                if (card.saleCount > 0) { Spacer(Modifier.width(8.dp)); Text("已售${card.saleCount}", color = Color(0xFFB0B6BF), fontSize = 10.5.sp) }
            }
        }
        Box {
            IconButton(onClick = { menuExpanded = true }) { Icon(Icons.Default.MoreVert, null) }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                // Deleted cards offer only restore and edit; toggle, qjt toggle and delete return
                // once the card is restored.
                if (card.status == "deleted") {
                    DropdownMenuItem(text = { Text("恢复商品") }, onClick = { onRestore(); menuExpanded = false })
                    DropdownMenuItem(text = { Text("编辑") }, onClick = { onEdit(); menuExpanded = false })
                } else {
                    DropdownMenuItem(text = { Text("编辑") }, onClick = { onEdit(); menuExpanded = false })
                    // Any status other than "active" gets the second label, and onToggle takes no
                    // status, so the caller decides the direction.
                    DropdownMenuItem(text = { Text(if (card.status == "active") "下架" else "上架") }, onClick = { onToggle(); menuExpanded = false })
                    DropdownMenuItem(text = { Text(if (card.qjtVisible) "收起侨聚通" else "显示侨聚通") }, onClick = { onQjtToggle(); menuExpanded = false })
                    DropdownMenuItem(text = { Text("删除", color = lorveroRed) }, onClick = { onDelete(); menuExpanded = false })
                }
            }
        }
    }
}
