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
 * Every ForexCategory entry, in declaration order.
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
    return buildTalkId(
        anchorBaseCurrency = anchorBaseCurrency,
        anchorQuoteCurrency = anchorQuoteCurrency,
        amountCurrency = amountCurrency,
        timestampMs = ts,
        styleTone = "default",
    )
}

/** 币种选择 chip，点击弹出下拉菜单 */
@Composable
private fun CurrencyChip(currency: String, onChange: (String) -> Unit) {
    // Each chip remembers its own open/closed state, so the base and quote menus open
    // independently.
    var expanded by remember { mutableStateOf(false) }
    Box {
        Text(
            currency,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(FXColor.brandSoft)
                .clickable { expanded = true }
                .padding(horizontal = 10.dp, vertical = 5.dp),
            color = FXColor.brand,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The list is Currency.supported in full. The current value is not filtered out, so
            // picking it again calls onChange with the same code.
            Currency.supported.forEach { c ->
                DropdownMenuItem(
                    text = { Text(c) },
                    onClick = { onChange(c); expanded = false },
                )
            }
        }
    }
}

/** 贴纸网格项 */
@Composable
private fun StickerTile(s: com.lorvero.lorvero.data.model.StealPackSticker, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF5F7FA))
            .clickable { onClick() }
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(s.emoji, fontSize = 36.sp)
    }
}

@Composable
private fun CategoryChip(c: com.lorvero.lorvero.data.model.ForexCategory, selected: Boolean, onClick: () -> Unit) {
    // Selection swaps the colours: brand background with white text when selected, the soft brand
    // tint otherwise.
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
    // An equipped item takes priority. The byMe label "合并者" is used only when nothing is equipped,
    // and other authors then get the AI label.
    val equipped = equippedFor(authorId, current)
    val label = if (equipped != null) {
        // This when is an expression over the enum, so a new ItemRarity value needs its own branch
        // here or the file won't compile.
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
    // The "✦" prefix marks the current user's own posts and is added on top of whichever label was
    // chosen.
    Text(
        text = if (byMe) "✦ $label" else label,
        color = Color(0xFF606266),
        fontSize = 9.sp,
    )
}

@Composable
private fun ForexTalkSheetContent(
    launcher: ManagedActivityResultLauncher<String, *>,
    scope: CoroutineScope,
    context: Context,
    onPublished: () -> Unit,
    onClose: () -> Unit,
    contentState: MutableState<String>,
    anchorBaseState: MutableState<String>,
    anchorQuoteState: MutableState<String>,
    rateState: MutableState<Double?>,
    attachmentsState: MutableState<List<Uri>>,
    publishingState: MutableState<Boolean>,
) {
    // State is hoisted to the caller, so drafts survive this content being recomposed or re-shown.
    // rate is read-only here; changing the pair does not recompute it in this function.
    var content by contentState
    var anchorBase by anchorBaseState
    var anchorQuote by anchorQuoteState
    val rate by rateState
    var attachments by attachmentsState
    var isPublishing by publishingState

    // imePadding keeps the publish button above the soft keyboard while typing.
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp)
            .imePadding(),
    ) {
        // 标题栏
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "写汇评",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, null) }
        }

        Spacer(Modifier.height(8.dp))

        // Content text
        OutlinedTextField(
            value = content, onValueChange = { content = it },
            placeholder = { Text("写下你的汇评…") },
            modifier = Modifier.fillMaxWidth().height(120.dp),
        )

        Spacer(Modifier.height(10.dp))

        // Optional: anchor rate
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "锚定汇率:",
                color = Color(0xFF999999),
                fontSize = 12.sp,
            )
            Spacer(Modifier.width(6.dp))
            // Anchor pair selector
            CurrencyChip(anchorBase, onChange = { c -> anchorBase = c })
            Spacer(Modifier.width(4.dp))
            androidx.compose.material3.Text(
                "/",
                fontSize = 12.sp,
                color = Color(0xFF999999),
            )
            Spacer(Modifier.width(4.dp))
            CurrencyChip(anchorQuote, onChange = { c -> anchorQuote = c })
            // The hint appears only when rate is non-null and reads like "1<base> = <rate>
            // <quote>", with no space after the 1.
            rate?.let { r ->
                Spacer(Modifier.width(8.dp))
                val hint = "1${anchorBase} = ${FXFormat.rate(r)} ${anchorQuote}"
                Text(
                    hint,
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(FXColor.brandSoft).padding(horizontal = 8.dp, vertical = 3.dp),
                    color = FXColor.brand, fontSize = 11.sp,
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // 附图：已选图片 + 添加按钮
        androidx.compose.foundation.lazy.grid.LazyVerticalGrid(
            columns = androidx.compose.foundation.lazy.grid.GridCells.Fixed(4),
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Tiles show a placeholder glyph, not the image. A tap removes the first matching URI
            // only, so a URI picked twice needs two taps.
            items(attachments) { uri ->
                Box(
                    Modifier
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(FXColor.brandSoft)
                        .clickable { attachments = attachments - uri },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("🖼", fontSize = 24.sp)
                }
            }
            // The add tile is always last. Picked images reach attachments through the launcher's
            // result callback, not here.
            item {
                Box(
                    Modifier
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(FXColor.brandSoft)
                        .clickable { launcher.launch("image/*") },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("+", fontSize = 24.sp, color = FXColor.brand)
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // Publish button
        val canPublish = content.trim().isNotEmpty() && !isPublishing
        Box(
            Modifier
                .fillMaxWidth().height(46.dp)
                .clip(RoundedCornerShape(23.dp))
                .background(if (canPublish) FXColor.brand else Color(0xFFCCCCCC))
                .clickable(enabled = canPublish) {
                    // The flag is set before launching so the button disables at once and a second
                    // tap cannot publish twice.
                    isPublishing = true
                    // Only content and attachments are cleared. The anchor pair and rate stay for
                    // the next post, and onPublished runs last, after the reset.
                    scope.launch {
                        Toast.makeText(context, "已发布 ✦", Toast.LENGTH_SHORT).show()
                        isPublishing = false
                        content = ""
                        attachments = emptyList()
                        onPublished()
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (isPublishing) "发布中…" else "发布",
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }

        Spacer(Modifier.height(20.dp))
    }
}
