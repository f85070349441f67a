package com.lorvero.lorvero.ui.forex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 走势 tab 的时间范围：key 发给 history 接口，label 显示。 */
data class FXRangeOpt(val key: String, val label: String)

/** 下划线 tab：选中项加粗、品牌色下划线。 */
@Composable
fun <T> FXUnderlineTabs(tabs: List<Pair<String, T>>, selected: T, onSelect: (T) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        for ((title, value) in tabs) FXUnderlineTab(title, value == selected) { onSelect(value) }
    }
}

/** 可横向滚动的下划线 tab（标题多时用）。 */
@Composable
fun <T> FXScrollUnderlineTabs(tabs: List<Pair<String, T>>, selected: T, onSelect: (T) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
        for ((title, value) in tabs) FXUnderlineTab(title, value == selected) { onSelect(value) }
    }
}

@Composable
private fun FXUnderlineTab(title: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            title,
            color = if (selected) Color(0xFF1A1A1A) else Color(0xFF999999),
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
        Spacer(Modifier.height(4.dp))
        Box(Modifier.width(20.dp).height(3.dp).clip(RoundedCornerShape(2.dp))
            .background(if (selected) FXColor.brand else Color.Transparent))
    }
}

/** 汇率卡：1 from = rate to，反向汇率、涨跌幅和更新时间；quote 为空时显示加载中。 */
@Composable
fun FXHeroCard(quote: FXQuote?, reverse: Double?) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(FXColor.brand, FXColor.accent)))
            .padding(16.dp),
    ) {
        if (quote == null) {
            Box(Modifier.fillMaxWidth().height(72.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color.White)
            }
            return@Column
        }
        Text("1 ${quote.from} = ", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        Text("${FXFormat.rate(quote.rate)} ${quote.to}", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            reverse?.let { Text("1 ${quote.to} = ${FXFormat.rate(it)} ${quote.from}", color = Color.White, fontSize = 12.sp) }
            Spacer(Modifier.weight(1f))
            Text(quote.pctText, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        quote.updatedAt?.let { Text("更新于 $it", color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp) }
    }
}

/** 胶囊单选：options 为 (label, value)。 */
@Composable
fun FXPillPicker(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((label, value) in options) {
            val sel = value == selected
            Text(
                label,
                modifier = Modifier.clip(RoundedCornerShape(50))
                    .background(if (sel) FXColor.brand else Color(0xFFF0F0F0))
                    .clickable { onSelect(value) }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = if (sel) Color.White else Color(0xFF666666),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
fun FXLoadingIndicator() {
    CircularProgressIndicator(color = FXColor.brand)
}
