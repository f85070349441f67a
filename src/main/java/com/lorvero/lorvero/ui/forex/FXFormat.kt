/*
 * Turns rates, chart values and converted amounts into display strings.
 */
package com.lorvero.lorvero.ui.forex

import java.text.DecimalFormat

/** 行情数字格式化 */
object FXFormat {
    /** 汇率：≥100 保留 2 位小数，否则 4 位小数 */
    fun rate(v: Double): String =
        String.format(if (v >= 100) "%.2f" else "%.4f", v)

    /** 图表/统计：2 位小数并裁掉末尾 0 */
    fun trim(v: Double): String {
        // Locale.US keeps the decimal separator a dot, which the trimming loop below looks for.
        var s = String.format(java.util.Locale.US, "%.2f", v)
        // Drops trailing zeros, then a bare point: 1.50 becomes 1.5, and 2.00 becomes 2.
        while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) s = s.dropLast(1)
        return s
    }

    /** 千分位，最多 2 位小数（换算结果） */
    fun amount(v: Double): String = DecimalFormat("#,##0.##").format(v)
}
