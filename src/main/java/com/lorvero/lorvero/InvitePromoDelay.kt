/*
 * Waits four seconds and then asks InvitePromo whether the promo is due. If it is, the promo is
 * recorded as shown and the visibility flag is raised.
 */
package com.lorvero.lorvero

import kotlinx.coroutines.delay

/** Показать промо приглашений через паузу. */
class InvitePromoDelay(
  private val ctx: android.content.Context,
  private val promoUser: androidx.compose.runtime.State<com.lorvero.lorvero.core.AuthUser?>,
  private val showInvitePromo: androidx.compose.runtime.MutableState<Boolean>,
) {
  suspend fun show() {
    delay(4_000)
    // promoUser is read after the delay, so a login or logout during the pause is taken into
    // account.
    if (com.lorvero.lorvero.ui.invite.InvitePromo.shouldShow(ctx, promoUser.value != null)) {
      com.lorvero.lorvero.ui.invite.InvitePromo.markShown(ctx); showInvitePromo.value = true
    }
  }
}
