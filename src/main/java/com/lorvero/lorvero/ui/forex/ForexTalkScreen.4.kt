/*
 * Private building blocks for the forex talk screen: a list of every forex category, a talk ID
 * builder, and small Compose widgets for sticker tiles, category chips and author labels. The
 * widgets hold no state of their own. They draw from their arguments and report taps through
 * onClick callbacks, so selection and click handling stay with the caller.
 */
package com.lorvero.lorvero.ui.forex

import android.content.Context
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds all ForexCategory constants in declaration order, so the chips appear in the order the
 * enum declares them.
 */
private val CATEGORIES: List<com.lorvero.lorvero.data.model.ForexCategory> =
    com.lorvero.lorvero.data.model.ForexCategory.entries

/** 结构化 ID 生成：styleTone 固定为 "default" */
@RequiresApi(Build.VERSION_CODES.O)
private fun buildStructuredTalkId(
    anchorBaseCurrency: String?,
    anchorQuoteCurrency: String?,
    amountCurrency: String,
    ts: Long = System.currentTimeMillis(),
): String {
    // The caller may pass ts for a fixed timestamp. Otherwise the current time is read at each
    // call. The API 26 requirement is passed on, so every caller must also be limited to Android O
    // or later.
    return buildTalkId(
        anchorBaseCurrency = anchorBaseCurrency,
        anchorQuoteCurrency = anchorQuoteCurrency,
        amountCurrency = amountCurrency,
        timestampMs = ts,
        styleTone = "default",
    )
}

/** 贴纸网格项 */
@Composable
private fun StickerTile(s: com.lorvero.lorvero.data.model.StealPackSticker, onClick: () -> Unit) {
    // Clip comes before background so the fill and the click ripple take the rounded corners.
    // Padding comes after clickable, so the padded margin also responds to taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF5F7FA))
            .clickable { onClick() }
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Only the sticker's emoji is drawn, at a fixed 36sp, and the tile's height follows from
        // that text plus padding.
        Text(s.emoji, fontSize = 36.sp)
    }
}

/**
 * A pill-shaped label, since RoundedCornerShape(50) means 50 percent corners. It shows the
 * category's emoji, Chinese name and credit cost. When selected, the colours invert: brand
 * background with white text instead of a soft brand background with brand text.
 */
@Composable
private fun CategoryChip(c: com.lorvero.lorvero.data.model.ForexCategory, selected: Boolean, onClick: () -> Unit) {
    val bg = if (selected) FXColor.brand else FXColor.brandSoft
    val fg = if (selected) Color.White else FXColor.brand
    Text(
        text = "${c.emoji} ${c.zhName}  ×${c.creditCost}",
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = fg,
        fontWeight = FontWeight.Bold,
        fontSize = 12.sp,
    )
}

@Composable
private fun AuthorTag(
    authorId: String,
    byMe: Boolean,
    current: com.lorvero.lorvero.data.model.UserIdentity?,
) {
    val equipped = equippedFor(authorId, current)
    val label = if (equipped != null) {
        // This when is used as an expression with no else branch, so it must cover every
        // ItemRarity. Adding a rarity will fail to compile here until it gets a label.
        when (equipped.rarity) {
            com.lorvero.lorvero.data.model.ItemRarity.GOLD -> "🟡 ${equipped.nameZh}"
            com.lorvero.lorvero.data.model.ItemRarity.PURPLE -> "🟣 ${equipped.nameZh}"
            com.lorvero.lorvero.data.model.ItemRarity.BLUE -> "🔵 ${equipped.nameZh}"
            com.lorvero.lorvero.data.model.ItemRarity.WHITE -> "⚪ ${equipped.nameZh}"
        }
    } else if (byMe) {
        "⚪ 合并者"
    } else {
        "🤖 AI 汇评员"
    }
    // The ✦ mark is added on top of any label for the user's own posts. For example, byMe with a
    // GOLD item gives "✦ 🟡 name".
    Text(
        text = if (byMe) "✦ $label" else label,
        color = Color(0xFF606266),
        fontSize = 9.sp,
    )
}
