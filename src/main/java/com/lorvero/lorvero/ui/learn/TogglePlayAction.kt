/*
 * No-argument function object that calls togglePlay for one message. It binds the player, the
 * scope and the shared playing and loading id states.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class TogglePlayAction(
    private val message: LearnQaMessage,
    private val player: LearnPlayer,
    private val scope: CoroutineScope,
    private val playingId: MutableState<Int>,
    private val loadingAudioId: MutableState<Int>,
) : () -> Unit {
    override fun invoke() = togglePlay(player, scope, playingId, loadingAudioId, message)
}
