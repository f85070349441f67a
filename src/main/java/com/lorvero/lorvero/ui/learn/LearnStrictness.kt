/*
 * Three strictness levels, each tying a stored raw string to a display label and hint.
 */
package com.lorvero.lorvero.ui.learn

enum class LearnStrictness(val raw: String, val label: String, val hint: String) {
    HIGH("high", "高", "跟读要求最严格，发音要读得比较准才算过关，适合想打好基础的学员。"),
    MID("mid", "中", "默认标准，兼顾进度与准确度。"),
    LOW("low", "低", "更宽松，能听懂就算过关，适合刚起步、想先建立信心的学员。");

    companion object {
        /**
         * Null or unmatched raw values fall back to LOW.
         */
        fun from(raw: String?) = values().firstOrNull { it.raw == raw } ?: LOW
    }
}
