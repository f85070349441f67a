package com.lorvero.lorvero.ui.invite

/** 记录一次邀请分享。 */
private suspend fun logInviteShare() {
    // Exceptions from logShare are not caught here and reach the caller.
    InviteService.logShare()
}
