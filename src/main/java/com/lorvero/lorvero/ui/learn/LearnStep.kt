/*
 * Models the closed set of exercise kinds a learn session can show. Because LearnStep is sealed, a
 * when over it can cover every case. Each subclass carries the item or items it drills, plus any
 * options or tiles.
 */
package com.lorvero.lorvero.ui.learn

sealed class LearnStep {
    /**
     * isReview is false unless the caller passes true.
     */
    data class Speak(val item: LearnItem, val isReview: Boolean = false) : LearnStep()
    data class Listen(val target: LearnItem, val options: List<LearnQuizOption>) : LearnStep()
    data class PickSound(val target: LearnItem, val options: List<LearnQuizOption>) : LearnStep()
    data class Wordbank(val item: LearnItem, val tokens: List<String>, val decoys: List<String>) : LearnStep()
    data class Match(val items: List<LearnItem>) : LearnStep()
    data class FillLetters(
        val item: LearnItem,
        val prefix: String,
        val missing: List<String>,
        val suffix: String,
        val tiles: List<String>
    ) : LearnStep()
    data class FillWord(
        val item: LearnItem,
        val words: List<String>,
        val blankIdxs: List<Int>,
        val tiles: List<String>
    ) : LearnStep()
}
