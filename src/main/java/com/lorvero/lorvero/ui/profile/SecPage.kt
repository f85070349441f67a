package com.lorvero.lorvero.ui.profile

/** 账号与安全二级页 */
private enum class SecPage { Main, Identity, ChangeEmail, ChangePassword, Devices, DeleteAccount }
