package com.lorvero.lorvero.ui.learn

import androidx.compose.ui.graphics.Color

/** 学页配色 */
object LearnColor {
    /**
     * All colors use a 0xFF alpha byte, so they are fully opaque ARGB.
     */
    val brand      = Color(0xFFF5222D)   // 主红
    val brandSoft  = Color(0xFFFFF1F0)   // 浅红
    val brandDepth = Color(0xFFC1121F)   // 深红
    val accent     = Color(0xFFFF7A45)   // 橙（段落中高分）
    val gold       = Color(0xFFFA8C16)   // 金
    val page       = Color(0xFFF7F7FA)   // 页面底色
    val good       = Color(0xFF52C41A)   // 绿（高分）
    val goodDepth  = Color(0xFF3DA00F)   // 深绿

    /** 分数 → 词色：≥80 绿 / 60-79 橙 / <60 红 */
    fun forScore(score: Int): Color = when {
        // Thresholds are checked from high to low, so 85 gives good, 70 accent, negatives brand.
        score >= 80 -> good
        score >= 60 -> accent
        else        -> brand
    }
}
