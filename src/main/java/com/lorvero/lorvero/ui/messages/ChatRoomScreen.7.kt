package com.lorvero.lorvero.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Date

// 己方气泡底色
private val BubbleGreen = Color(0xFF95EC69)

@Composable
private fun MessageBubbleRow(
    message: ChatMessage,
    myAvatar: String?,
    onTapImage: (String) -> Unit,
    onRecall: () -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // 长按气泡弹出小菜单（复制 / 撤回）
    var menuOpen by remember { mutableStateOf(false) }
    // 2 分钟内的己方消息才显示撤回
    val canRecall = message.outgoing &&
        (Date().time - message.createdDate.time) < 120_000L
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (message.outgoing) {
            Spacer(Modifier.weight(1f)); Spacer(Modifier.width(56.dp))
        } else {
            BubbleAvatar(message.senderAvatar)
            Spacer(Modifier.width(10.dp))
        }
        Column(horizontalAlignment = if (message.outgoing) Alignment.End else Alignment.Start) {
            // 气泡 + 其菜单
            Box(contentAlignment = Alignment.TopStart) {
            // 内容：商品链接卡片（点了打开商详）/ 图片 / 文字
            val pc = message.productCard
            // A product card wins over type, so an image message with productCard set renders as a
            // card.
            if (pc != null) {
                ProductCardBubble(pc) { openProduct(service = null, context, pc.productId) }
            } else if (message.type == "image" && message.mediaUrl != null) {
                // The pair is used directly as width and height in dp.
                val (w, h) = message.imageSizeDp   // 按原图比例
                // On images, a long press opens the menu only when canRecall is true. Text bubbles
                // always open it, since copying is always offered.
                AsyncImage(
                    model = message.mediaUrl,
                    contentDescription = null,
                    // combinedClickable：单击看大图 / 长按撤回
                    modifier = Modifier
                        .size(width = w.dp, height = h.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFFDDDDDD))
                        .combinedClickable(
                            onLongClick = { if (canRecall) menuOpen = true },
                            onClick = { onTapImage(message.mediaUrl) }
                        ),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Card types without a productCard show a fixed label instead of their content.
                val text = when (message.type) {
                    "product_card" -> "[商品]"; "order_card" -> "[订单]"; else -> message.content.orEmpty()
                }
                // 文字大小 16；自己浅绿气泡、对方白底；圆角 6
                // 长按 → 复制 / 撤回
                Text(
                    text, fontSize = 16.sp, color = Color.Black.copy(alpha = .9f),
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (message.outgoing) BubbleGreen else Color.White)
                        .combinedClickable(onClick = {},
                            onLongClick = { menuOpen = true })
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                )
            }
            // 复制 / 撤回菜单
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // This copies the raw content, not the label shown. A card placeholder such as
                // "[商品]" is not copied, and null content copies an empty string.
                DropdownMenuItem(text = { Text("复制内容") }, onClick = {
                    clipboard.setText(AnnotatedString(message.content.orEmpty())); menuOpen = false
                })
                // The recall item uses the same two-minute check, so it appears only on outgoing
                // messages created less than 120,000 ms ago.
                if (canRecall) {
                    DropdownMenuItem(text = { Text("撤回消息", color = Color(0xFFC75450)) }, onClick = {
                        onRecall(); menuOpen = false
                    })
                }
            }
            }
            // 店家客服昵称
            message.staffName?.takeIf { it.isNotEmpty() }?.let {
                // Blank staff names are skipped, along with their 3dp gap.
                Spacer(Modifier.height(3.dp))
                Text(it, fontSize = 11.sp, color = Color(0xFFAAAAAA))
            }
        }
        if (message.outgoing) {
            Spacer(Modifier.width(10.dp)); BubbleAvatar(myAvatar)
        } else { Spacer(Modifier.width(56.dp)); Spacer(Modifier.weight(1f)) }
    }
}
