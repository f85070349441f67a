/*
 * Enumerates four states for a learn option: idle, selected, correct or wrong.
 */
package com.lorvero.lorvero.ui.learn

internal enum class LearnOptionState { IDLE, SELECTED, CORRECT, WRONG }
