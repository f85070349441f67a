package com.lorvero.lorvero.ui.circle

import android.content.Context
import android.widget.Toast
import com.lorvero.lorvero.ui.common.ugcToggleBlock

suspend fun blockMomentUser(moment: Moment, model: CircleViewModel, context: Context) {
    // The call toggles, so false means the user is now unblocked; nothing is removed or shown.
    runCatching { ugcToggleBlock(moment.user.id) }
        .onSuccess { blocked ->
            if (blocked) {
                model.removeByUser(moment.user.id)
                Toast.makeText(context, "已拉黑，将不再显示该用户内容", Toast.LENGTH_SHORT).show()
            }
        }
        .onFailure { Toast.makeText(context, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() }
}
