/*
 * Holds answer progress as Compose snapshot state, so any composable that reads a field recomposes
 * when that field is written. Fields are grouped by question style: choice, speaking score,
 * matching, word-bank ordering and fill-blank. The class has no logic of its own, so callers both
 * set and clear every field.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class AnswerState {
    /**
     * Null means nothing is chosen yet, which keeps index zero valid.
     */
    var chosen by mutableStateOf<Int?>(null)
    var checked by mutableStateOf(false)
    var isRight by mutableStateOf(false)

    // speak：评分相关
    var scoreResult by mutableStateOf<LearnScoreResp?>(null)
    var speakAttempts by mutableStateOf(0)
    var speakBestScore by mutableStateOf(-1) // 历次最高分，-1 表示尚未评分
    var scoring by mutableStateOf(false)
    var errorTip by mutableStateOf<String?>(null)
    var cancelZone by mutableStateOf(false)

    // 已结算标记
    var settled by mutableStateOf(false)

    // match：点对题作答态
    var leftPick by mutableStateOf<Int?>(null) // 左侧选中的下标
    var rightPick by mutableStateOf<Int?>(null) // 右侧选中的下标
    /**
     * Assign a new set rather than mutating this one, because only an assignment to the state
     * triggers recomposition.
     */
    var matched by mutableStateOf(setOf<Int>()) // 已正确配对的下标集合
    var wrongFlash by mutableStateOf(false) // 配错标记

    // order：词库式作答态
    var wbPlaced by mutableStateOf(listOf<Int>())
    var wbChecked by mutableStateOf(false)
    var wbCorrect by mutableStateOf(false)
    var wbAttempts by mutableStateOf(0)
    var wbExplaining by mutableStateOf(false)
    var wbExplanation by mutableStateOf<String?>(null)

    // fillblank：格口作答态
    var fbSlots by mutableStateOf(listOf<Int>())
    var fbChecked by mutableStateOf(false)
    var fbCorrect by mutableStateOf(false)
    var fbAttempts by mutableStateOf(0)
    var fbRevealed by mutableStateOf(false) // 已公布答案

    var wbBank by mutableStateOf<List<String>?>(null) // 词库词块
}
