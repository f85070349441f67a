/*
 * A callback that toggles audio playback for one comment, using the shared playingId state to
 * record which single comment id is currently marked as playing.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class TogglePlay(
    private val comment: LearnComment,
    private val player: LearnPlayer,
    private val playingId: MutableState<Int?>,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        // Tapping the comment that is already playing stops the player and clears the marker.
        if (playingId.value == comment.id) {
            player.stop()
            playingId.value = null
        } else {
            // The completion callback clears playingId, so the comment stops showing as playing
            // once its audio ends.
            comment.audioUrl?.let { player.play(it, scope, onCompleted = { playingId.value = null }) }
            playingId.value = comment.id
        }
    }
}
