/*
 * Wraps openChat as a no-argument function with its five arguments captured at construction, so it
 * can be handed to UI code as a () -> Unit click handler.
 */
package com.lorvero.lorvero.ui.circle

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.ui.messages.ChatConversation
import kotlinx.coroutines.CoroutineScope

internal class OpenChatClick(
    private val onNeedLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val profile: MutableState<ProfileData?>,
    private val chatConversation: MutableState<ChatConversation?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openChat(onNeedLogin, scope, profile, chatConversation, context)
    }
}
