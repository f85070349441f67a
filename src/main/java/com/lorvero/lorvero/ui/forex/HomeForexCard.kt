/*
 * Shows a tappable home card with the live BRL-to-CNY rate, its change direction and percentage,
 * and a small line chart of the "1m" CNY history. On first composition the quote and history are
 * requested concurrently, and each result is written into remembered state, which triggers
 * recomposition. Until the quote arrives a loading label is shown. The chart appears only once at
 * least two history values exist. The private Sparkline scales those values between their own
 * minimum and maximum to fill its canvas.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.automirrored.filled.TrendingDown
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.CurrencyExchange
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

@Composable
fun HomeForexCard(onOpen: () -> Unit) {
    // Stays null until the fetch completes, and stays null permanently if the request fails.
    val quote = remember { mutableStateOf<FXQuote?>(null) }
    // Stays empty until the history arrives, and this keeps the chart hidden.
    val points = remember { mutableStateOf<List<Double>>(emptyList()) }

    // Fetch quote + 1m CNY series in parallel on first composition.
    LaunchedEffect(Unit) {
        coroutineScope {
            // runCatching turns any failure into null, so a failed request does not throw out of
            // coroutineScope and cancel the other request.
            val quoteD = async { runCatching { ForexService.quote("BRL", "CNY") }.getOrNull() }
            val histD  = async { runCatching { ForexService.history("BRL", listOf("CNY"), "1m") }.getOrNull() }
            // The quote is published as soon as it completes. The history is applied only after
            // that, even if it finished first.
            quote.value = quoteD.await()
            // Only the first returned series is used. A null result, an empty list or a missing
            // series all collapse to an empty list.
            points.value = histD.await()?.firstOrNull()?.points?.map { it.v } ?: emptyList()
        }
    }

    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onOpen() },
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Icon
            Box(
                Modifier
                    .size(46.dp)
                    .background(
                        Brush.linearGradient(listOf(FXColor.brand, FXColor.accent)),
                        RoundedCornerShape(12.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.CurrencyExchange, null, Modifier.size(24.dp), tint = Color.White)
            }
            Spacer(Modifier.width(12.dp))

            // Title + rate
            Column(Modifier.weight(1f)) {
                Text("实时汇率", color = Color(0xFF999999), fontSize = 12.sp)
                Spacer(Modifier.height(2.dp))
                // A failed quote leaves this branch on the loading text indefinitely.
                if (quote.value != null) {
                    val q = quote.value!!
                    Text(
                        "R\$1 = ¥${FXFormat.rate(q.rate)}",
                        color = Color(0xFF1A1A1A), fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(3.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val icon = if (q.isUp) Icons.AutoMirrored.Filled.TrendingUp else Icons.AutoMirrored.Filled.TrendingDown
                        Icon(icon, null, Modifier.size(12.dp), tint = FXColor.trend(q.isUp))
                        Spacer(Modifier.width(2.dp))
                        Text(q.pctText, color = FXColor.trend(q.isUp), fontSize = 11.sp)
                    }
                } else {
                    Text("加载中…", color = Color(0xFF999999), fontSize = 14.sp)
                }
            }

            // Sparkline
            if (points.value.size >= 2) {
                Sparkline(
                    points = points.value,
                    up = quote.value?.isUp ?: true,
                    modifier = Modifier.width(70.dp).height(34.dp),
                )
            }
        }
    }
}

@Composable
private fun Sparkline(points: List<Double>, up: Boolean, modifier: Modifier = Modifier) {
    val color = FXColor.trend(up)
    val minV = points.min()
    val maxV = points.max()
    // A flat series has a range of 0, so 1.0 stands in to avoid dividing by zero. Every point then
    // maps to y = h, the bottom edge.
    val range = (maxV - minV).takeIf { it > 0 } ?: 1.0

    // The lambda is rebuilt only when its keyed inputs change. maxV is covered through range.
    val drawLine: DrawScope.() -> Unit = remember(points, minV, range, color) {
        {
            val w = size.width
            val h = size.height
            // Spreads the points edge to edge. For example, w = 140 px with 8 points gives a
            // stride of 20, so x runs from 0 to 140.
            val stride = w / (points.size - 1).coerceAtLeast(1)
            var prev: Offset? = null
            for ((i, v) in points.withIndex()) {
                val x = i * stride
                // Canvas y grows downward, so the value is subtracted from h: minV lands at the
                // bottom and maxV at the top. For example, with min 0.70, max 0.74, v 0.72 and h
                // 34, y = 34 − 17 = 17.
                val y = h - ((v - minV) / range * h).toFloat()
                val curr = Offset(x, y)
                // The first point only seeds prev. Each later point draws a segment from the
                // previous one.
                prev?.let { drawLine(color, it, curr, strokeWidth = 3f, cap = StrokeCap.Round) }
                prev = curr
            }
        }
    }
    Canvas(modifier = modifier, onDraw = drawLine)
}
