package com.lorvero.lorvero.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.ui.theme.LorveroRed

/**
 * The whole fixed-width card is the tap target, so a tap on the image, title, price or footer
 * calls onOpen.
 */
@Composable
private fun ProductCardBubble(payload: ProductCardPayload, onOpen: () -> Unit) {
    Column(
        modifier = Modifier
            .width(230.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .clickable(onClick = onOpen)
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The light grey background fills the 64dp square while the image loads or if it fails
            // to load; Crop fills the square without letterboxing.
            AsyncImage(
                model = payload.imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFFF5F5F5)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    payload.title,
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    maxLines = 2
                )
                // With no price, both the spacer and the price line are left out, so the title
                // stands alone beside the image.
                payload.price?.let {
                    Spacer(Modifier.height(5.dp))
                    Text(
                        it,
                        color = LorveroRed,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }

        HorizontalDivider(color = Color(0xFFF0F0F0))
        Text(
            "查看商品",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(vertical = 8.dp),
            color = Color(0xFF576B95),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Replaces the whole list in one assignment, so readers of the state see the new list as one
 * change rather than piece by piece.
 */
private fun setMessages(state: MutableState<List<ChatMessage>>, list: List<ChatMessage>) {
    state.value = list
}

private fun setTextFirst(state: MutableState<String>, s: String) { state.value = s }

private fun setTextSecond(state: MutableState<String>, s: String) { state.value = s }
