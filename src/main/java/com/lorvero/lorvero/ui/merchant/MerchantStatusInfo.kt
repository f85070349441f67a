package com.lorvero.lorvero.ui.merchant

/** 商家申请与驳回态信息。 */
data class MerchantStatusInfo(
    val status: String,
    val merchantName: String?,
    val rejectNote: String?,
    /** 驳回是否需用户确认 */
    val ackRequired: Boolean,
    val appliedAt: String?,
)
