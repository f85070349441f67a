/*
 * Draws one interpreter turn as a selectable card: a direction label, the original text, and the
 * translation with a play button. The play button calls the first non-null of three callbacks,
 * passing the translation and the target language. Tone and subtext show only for a flagged
 * annotation, and its suggested replies only while the card is selected.
 */
package com.lorvero.lorvero.ui.interpreter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 一轮翻译：原话 + 译文；有语境标注时显示语气与潜台词，选中后展开建议回复。
 * 播放键放译文的语音：有本轮录下的 AI 语音时放它（onPlayReplayBlob），否则合成（onPlayReplay），
 * 两者都没有时交给 onPlayOriginal。
 */
@Composable
fun InterpTurnBubble(
    dir: InterpreterClient.Direction,
    original: String,
    translated: String,
    ann: InterpreterClient.Annotation?,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onPlayReplayBlob: (() -> Unit)?,
    onPlayReplay: ((text: String, lang: String) -> Unit)?,
    onPlayOriginal: (text: String, lang: String) -> Unit,
) {
    // Only PT2ZH counts as a Portuguese source; any other direction is shown as Chinese to
    // Portuguese with target pt.
    val fromPt = dir == InterpreterClient.Direction.PT2ZH
    val targetLang = if (fromPt) "zh" else "pt"
    Column(
        Modifier.fillMaxWidth().background(if (isSelected) Color(0xFFEAF3FF) else Color.White, RoundedCornerShape(12.dp))
            .clickable(onClick = onSelect).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(if (fromPt) "葡语 → 中文" else "中文 → 葡语", fontSize = 11.sp, color = Color.Gray)
        Text(original, fontSize = 14.sp, color = Color(0xFF666666))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(translated, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // An empty translation gets no play button, so no callback is given empty text.
            if (translated.isNotEmpty()) Icon(
                Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "播放",
                tint = Color(0xFF1677FF),
                modifier = Modifier.size(28.dp).clickable {
                    // A stored clip wins over synthesis; the last branch also receives the
                    // translated text, not the original.
                    when {
                        onPlayReplayBlob != null -> onPlayReplayBlob()
                        onPlayReplay != null -> onPlayReplay(translated, targetLang)
                        else -> onPlayOriginal(translated, targetLang)
                    }
                }.padding(4.dp),
            )
        }
        if (ann != null && ann.flag) {
            Text("语气：${ann.tone}", fontSize = 12.sp, color = Color(0xFFD48806))
            // The subtext line is skipped when empty; the tone always shows for a flagged
            // annotation.
            if (ann.sub.isNotEmpty()) Text("潜台词：${ann.sub}", fontSize = 12.sp, color = Color(0xFFD48806))
            // The reply whose index equals usedReplyIndex gets a check, so 1 ticks the second
            // reply; the others get a dot.
            if (isSelected) ann.replies.forEachIndexed { i, r ->
                Text(
                    (if (ann.usedReplyIndex == i) "✓ " else "· ") + r,
                    fontSize = 13.sp, color = Color(0xFF333333),
                )
            }
        }
    }
}
