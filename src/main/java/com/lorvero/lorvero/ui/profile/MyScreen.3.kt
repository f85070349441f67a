package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Accent = Color(0xFFFF8F1F)

@Composable
private fun RowScope.GridEntry(iconRes: Int, label: String, onClick: () -> Unit) {
    Column(
        Modifier
            .weight(1f)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label is also the image's content description, so accessibility services announce
        // the entry by name.
        Image(painterResource(id = iconRes), label, Modifier.size(26.dp))
        Spacer(Modifier.height(9.dp))
        Text(label, color = Color.Black.copy(alpha = 0.85f), fontSize = 14.sp)
    }
}

// A game entry; greyed out and not clickable when disabled. The label is limited to one line.
@Composable
private fun RowScope.GameCell(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(
        Modifier
            .weight(1f)
            .clickable(enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null description leaves the icon out of accessibility; the label text below names the
        // cell.
        Icon(
            icon,
            null,
            Modifier.size(26.dp),
            tint = if (enabled) Accent else Color(0xFFDDDDDD),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            label,
            color = if (enabled) Color.Black.copy(alpha = 0.85f) else Color(0xFFBBBBBB),
            fontSize = 13.sp,
            maxLines = 1,
        )
    }
}
