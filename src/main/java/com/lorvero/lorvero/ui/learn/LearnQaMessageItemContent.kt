/*
 * Adds one lazy-list row per message: a QaBubble followed by a 14dp spacer. Two shared state
 * holders record which message id is playing and which is loading audio. Each row compares its own
 * id against them on recomposition to set its flags.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

/**
 * 消息列表：每条消息一个气泡，其后留 14dp 间距。
 * 播放回调按 player / coroutineScope / 消息缓存。
 */
internal fun LazyListScope.learnQaMessageItems(
    messages: List<LearnQaMessage>,
    player: LearnPlayer,
    coroutineScope: CoroutineScope,
    playingIdState: MutableState<Int?>,
    loadingAudioIdState: MutableState<Int?>,
) {
    items(messages) { m ->
        val isPlaying = playingIdState.value == m.id
        val isLoading = loadingAudioIdState.value == m.id
        // The click handler is cached per row and rebuilt only when the player, the scope or the
        // message changes; the state holders are passed in but are not keys.
        val onPlay = remember(player, coroutineScope, m) {
            LearnQaPlayClick(m, player, coroutineScope, playingIdState, loadingAudioIdState)
        }
        QaBubble(
            message = m,
            isPlaying = isPlaying,
            isLoading = isLoading,
            onPlay = onPlay,
        )
        Spacer(Modifier.height(14.dp))
    }
}
