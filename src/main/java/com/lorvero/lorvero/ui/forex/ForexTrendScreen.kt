/*
 * Shows exchange-rate trends for up to three quote currencies against a base currency over a
 * chosen time range. ForexTrendScreen holds the base, selection, range, fetched series, loading
 * flag and error text in remembered state. A change to base, selection or range restarts the
 * history load, and its outcome decides what the chart box shows: a spinner, an error, TrendChart
 * or an empty notice. TrendChart draws every series on one shared minimum and span, and the legend
 * takes its colours from the same palette index as the chart.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException

/**
 * Each option pairs the range key sent to ForexService.history with its label; the picker gets
 * them as label-to-key pairs.
 */
private val FX_RANGES = listOf(FXRangeOpt("1w", "1周"), FXRangeOpt("1m", "1月"), FXRangeOpt("3m", "3月"), FXRangeOpt("1y", "1年"))

@Composable
fun ForexTrendScreen() {
    val currencies = remember { mutableStateOf<List<FXCurrency>>(emptyList()) }
    val base = remember { mutableStateOf("USD") }
    val selected = remember { mutableStateOf<List<String>>(listOf("BRL", "CNY")) }
    val range = remember { mutableStateOf("1m") }
    val series = remember { mutableStateOf<List<FXSeries>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val err = remember { mutableStateOf<String?>(null) }

    // Runs once; a failed currency load is ignored and leaves the chip row empty.
    LaunchedEffect(Unit) { runCatching { ForexService.currencies() }.onSuccess { currencies.value = it } }
    // Keyed on base, selection and range, so any change cancels a load still in flight and starts
    // a new one.
    LaunchedEffect(base.value, selected.value, range.value) {
        // With no quote currencies nothing is fetched, and loading and series keep their previous
        // values.
        if(selected.value.isEmpty()) return@LaunchedEffect
        loading.value = true
        runCatching { ForexService.history(base.value, selected.value, range.value) }
            .onSuccess { series.value = it; err.value = null }
            .onFailure { if (it is CancellationException) throw it; err.value = it.message ?: "加载失败" }
        loading.value = false
    }

    // Keeps at least one and at most three quote currencies selected
    fun toggle(code:String) { val cur=selected.value; selected.value = if(cur.contains(code)){ if(cur.size>1) cur-code else cur } else if(cur.size>=3) cur else cur+code }

    Column(Modifier.fillMaxSize().padding(horizontal=14.dp)) {
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) { Text("基准", fontSize=13.sp, color=Color(0xFF999999)); Spacer(Modifier.width(6.dp)); Text(base.value, fontSize=15.sp, fontWeight=FontWeight.Bold, color=Color(0xFF1A1A1A)) }
        Spacer(Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The base currency is filtered out so it cannot be chosen as its own quote.
            items(currencies.value.filter { it.code != base.value }) { c ->
                val sel = selected.value.contains(c.code)
                Text("${c.flag} ${c.code}", modifier = Modifier.clip(RoundedCornerShape(50)).background(if(sel) FXColor.brand else Color(0xFFF0F0F0)).clickable { toggle(c.code) }.padding(horizontal=12.dp, vertical=6.dp), fontSize=13.sp, fontWeight=FontWeight.SemiBold, color=if(sel) Color.White else Color(0xFF666666))
            }
        }
        Spacer(Modifier.height(12.dp))
        // Pairs are label first and key second; the current value and the callback both use the
        // key.
        FXPillPicker(FX_RANGES.map { it.label to it.key }, range.value) { range.value = it }
        Spacer(Modifier.height(16.dp))
        Box(Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(14.dp)).background(Color.White).padding(14.dp), contentAlignment = Alignment.Center) {
            // Loading takes priority over an error, and an error over the chart; the chart appears
            // only if at least one series has points.
            if (loading.value) CircularProgressIndicator(color=FXColor.brand)
            else if (err.value != null) Text(err.value ?: "", fontSize=13.sp, color=Color(0xFF999999))
            else if (series.value.any { it.points.isNotEmpty() }) TrendChart(series.value)
            else Text("暂无数据", fontSize=13.sp, color=Color(0xFF999999))
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // Iterates the full series list, empty ones included, so index i matches idx in
            // TrendChart and each legend dot has its line's colour.
            series.value.forEachIndexed { i, s -> Row(verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(8.dp).clip(CircleShape).background(FXColor.chartPalette[i % FXColor.chartPalette.size])); Spacer(Modifier.width(4.dp)); Text(s.quote, fontSize=12.sp, color=Color(0xFF666666)) } }
        }
        Spacer(Modifier.height(40.dp))
    }
}

@Composable private fun TrendChart(list: List<FXSeries>) {
    val valid = list.filter { it.points.isNotEmpty() }
    if (valid.isEmpty()) return
    // Every non-empty series shares one scale; values from 5.0 to 7.2 give min 5.0 and span 2.2.
    val all = valid.flatMap { it.points.map { p -> p.v } }
    // max holds the value span, falling back to 1.0 when all values are equal
    val min = all.min(); val max = all.max().let { if (it - min > 0) it - min else 1.0 }
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        // Iterates the unfiltered list so palette indices stay aligned with the legend.
        list.forEachIndexed { idx, s ->
            val color = FXColor.chartPalette[idx % FXColor.chartPalette.size]
            val pts = s.points
            // Single-point series draw nothing, since they have no segment, but their value still
            // widens the shared scale.
            if (pts.size < 2) return@forEachIndexed
            // Each series spreads its own points over the full width, so series of different
            // lengths are not aligned by date; 5 points at width 400 give stepX 100.
            val stepX = w / (pts.size - 1).coerceAtLeast(1)
            var prev: Offset? = null
            pts.forEachIndexed { i, p ->
                val x = i * stepX
                // Canvas y grows downward, so subtracting from h puts min at the bottom; v 6.1
                // with min 5.0, span 2.2 and h 200 gives y 100.
                val y = h - ((p.v - min) / max * h).toFloat()
                val pt = Offset(x, y)
                // The first point only sets prev; each later point draws a segment from the point
                // before it.
                prev?.let { drawLine(color, it, pt, strokeWidth = 4f, cap = StrokeCap.Round) }
                prev = pt
            }
        }
    }
}
