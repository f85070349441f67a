/*
 * A callback that toggles audio playback for one reply, using the shared playingId state to record
 * which single id is currently marked as playing.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class TogglePlayReply(
    private val reply: LearnComment,
    private val player: LearnPlayer,
    private val playingId: MutableState<Int?>,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        // Tapping the reply that is already playing stops the player and clears the marker.
        if (playingId.value == reply.id) {
            player.stop()
            playingId.value = null
        } else {
            // The completion callback clears playingId, so the reply stops showing as playing once
            // its audio ends.
            reply.audioUrl?.let { player.play(it, scope, onCompleted = { playingId.value = null }) }
            playingId.value = reply.id
        }
    }
}
