/*
 * Waits until enough time has been counted, then shows the friend-code bind prompt only if it has
 * not been shown, the invite promo is not open, and the server allows binding.
 */
package com.lorvero.lorvero

/** Предложить привязать код друга, если сервер разрешает привязку. */
class InviteBindPromptJob(
  private val ctx: android.content.Context,
  private val promoUser: androidx.compose.runtime.State<com.lorvero.lorvero.core.AuthUser?>,
  private val showInvitePromo: androidx.compose.runtime.MutableState<Boolean>,
  private val showBindPrompt: androidx.compose.runtime.MutableState<Boolean>,
) {
  suspend fun run() {
    val bind = com.lorvero.lorvero.ui.invite.InviteBindPrompt
    if (bind.hasShown(ctx) || promoUser.value == null) return
    // Порог достигнут — короткая пауза; иначе ждём оставшееся время до 180с счётчика.
    if (bind.thresholdReached(ctx)) {
      kotlinx.coroutines.delay(6_000)
    } else {
      // For example, if SECONDS_NEEDED were 180 and 150 seconds were stored, the job would wait 30
      // s and then add those 30 seconds.
      val remaining = bind.SECONDS_NEEDED - bind.seconds(ctx)
      if (remaining <= 0) return
      kotlinx.coroutines.delay(remaining * 1_000L)
      // Засчитываем отсиженное время.
      bind.addSeconds(ctx, remaining)
    }
    // Checked again after the wait, because the prompt may have been shown or the invite promo
    // opened during the pause.
    if (bind.hasShown(ctx) || showInvitePromo.value) return
    // A missing token or any thrown error counts as not allowed, so the prompt stays hidden.
    val canBind = runCatching {
      val a = com.lorvero.lorvero.Graph.auth.validAccessToken() ?: return@runCatching false
      com.lorvero.lorvero.ui.invite.InviteService.myCode(a).canBind
    }.getOrDefault(false)
    if (canBind) showBindPrompt.value = true
  }
}
