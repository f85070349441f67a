/*
 * Holds one quiz option's prompt, gloss, optional audio URL and correctness flag.
 */
package com.lorvero.lorvero.ui.learn

data class LearnQuizOption(
    val promptPt: String,
    val glossZh: String,
    val audioUrl: String?,
    val isCorrect: Boolean,
)
