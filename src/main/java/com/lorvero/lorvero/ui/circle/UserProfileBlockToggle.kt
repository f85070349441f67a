package com.lorvero.lorvero.ui.circle

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.ui.common.ugcToggleBlock

private suspend fun toggleBlock(
    userId: Int,
    context: Context,
    profile: MutableState<ProfileData?>,
) {
    // ugcToggleBlock yields the new blocked state; any thrown error becomes a toast instead of
    // propagating.
    runCatching { ugcToggleBlock(userId) }
        .onSuccess { nowBlocked ->
            profile.value = profile.value?.let {
                // Blocking also removes the follow on both sides, so
                // reflect that locally.
                it.copy(isBlocked = nowBlocked, isFollowing = if (nowBlocked) false else profile.value!!.isFollowing)
            }
            Toast.makeText(
                context,
                if (nowBlocked) "已拉黑，双方已解除关注" else "已解除拉黑",
                Toast.LENGTH_SHORT,
            ).show()
        }
        .onFailure { Toast.makeText(context, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
}
