package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Zilbe: rakstzīmju diapazons [start, end) tekstā un vai tā ir uzsvērta. */
data class SylRange(val start: Int, val end: Int, val stressed: Boolean)

private const val SYL_SEP = '·'
private const val STRESS_MARK = 'ˈ'

/**
 * Sadala zilbju virkni [SylRange] diapazonos.
 * `·` un atstarpe atdala zilbes (atstarpe aizņem vienu vietu tekstā),
 * `ˈ` atzīmē nākamo zilbi kā uzsvērtu.
 */
fun parseSyllables(syllables: String?): List<SylRange> {
    // Positions count only letters and spaces. `·` and `ˈ` take no place, so "ˈka·ķis" gives [0,2)
    // stressed and [2,5).
    if (syllables.isNullOrEmpty()) return emptyList()
    val out = ArrayList<SylRange>()
    var pos = 0
    var segStart = -1
    var segStressed = false
    fun flush() {
        // Empty segments are skipped, so repeated separators add nothing. Resetting here means a
        // separator right after `ˈ` clears the mark.
        if (segStart >= 0 && pos > segStart) out.add(SylRange(segStart, pos, segStressed))
        segStart = -1
        segStressed = false
    }
    for (c in syllables) {
        when (c) {
            SYL_SEP, ' ' -> { flush(); if (c == ' ') pos++ }
            STRESS_MARK -> { flush(); segStressed = true }
            else -> { if (segStart < 0) segStart = pos; pos++ }
        }
    }
    flush()
    return out
}

/**
 * Lielais mācību virsraksts ar **zilbju pasvītrām** zem teksta.
 *
 * Katrai zilbei no [syllables] zem teksta zīmē īsu līniju; uzsvērtajai
 * (ar `ˈ`) zem tās zīmē vēl otru līniju.
 *
 * Ja teksts pārplūst, fonta izmēru samazina par 12 %, kamēr tas ir lielāks
 * par 18 sp.
 *
 * Ja zilbes neietilpst tekstā, pasvītras netiek zīmētas.
 */
@Composable
fun LearnHeadlineText(
    text: String,
    syllables: String?,
    /** Cik rindu drīkst aizņemt; ja vairāk par 1, teksts tiek lauzts. */
    maxLines: Int,
    modifier: Modifier = Modifier,
    baseSize: TextUnit = 56.sp,
    lineColor: Color = Color(0xFFBBBBBB)
) {
    // Keyed on text only, so a new text starts again from baseSize.
    val fontSize = remember(text) { mutableStateOf(baseSize) }
    val layout = remember(text) { mutableStateOf<TextLayoutResult?>(null) }
    // Ranges ascend, so checking only the last end against the text length covers them all.
    val segs = remember(text, syllables) {
        val parsed = parseSyllables(syllables)
        // Pievieno tikai tad, kad atbilst pašam redzamajam tekstam (drošība).
        if (parsed.isEmpty() || parsed.last().end > text.length) emptyList() else parsed
    }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Text(
            text = text,
            fontSize = fontSize.value,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            maxLines = maxLines,
            softWrap = maxLines > 1,
            lineHeight = fontSize.value * 1.08f,
            onTextLayout = { r ->
                layout.value = r
                if (r.hasVisualOverflow && fontSize.value > 18.sp) {
                    // Each shrink triggers a new layout and another call here. This repeats until
                    // the text fits or the size drops to 18 sp, for example 56 → 49.28 → 43.37 sp.
                    fontSize.value = fontSize.value * 0.88f
                }
            },
            modifier = Modifier.drawBehind {
                // There is no layout before the first onTextLayout, so nothing is drawn then.
                val lay = layout.value ?: return@drawBehind
                if (segs.isEmpty()) return@drawBehind
                val gap = 3.dp.toPx()
                val stressGap = 3.5.dp.toPx()
                val sw = 2.dp.toPx()
                for (s in segs) {
                    // The layout may still belong to an earlier, shorter text.
                    if (s.end > lay.layoutInput.text.length) continue
                    val b0 = lay.getBoundingBox(s.start)
                    val b1 = lay.getBoundingBox(s.end - 1)
                    // Nezīmē pār rindu lauzumu burtu iekšienē.
                    if (b1.top != b0.top) continue
                    // The inset is capped at a fifth of the width, so a 5 px wide syllable keeps a
                    // 3 px line.
                    val inset = minOf(2.dp.toPx(), (b1.right - b0.left) / 5f)
                    val x0 = b0.left + inset
                    val x1 = b1.right - inset
                    val y = b0.bottom + gap
                    drawLine(lineColor, Offset(x0, y), Offset(x1, y), strokeWidth = sw)
                    if (s.stressed) {
                        // Otra līnija uzsvērtajai zilbei.
                        drawLine(lineColor, Offset(x0, y + stressGap), Offset(x1, y + stressGap), strokeWidth = sw)
                    }
                }
            }
        )
    }
}
