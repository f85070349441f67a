/*
 * Summarises certification: a certified flag, three optional request snapshots and remaining
 * submissions.
 */
package com.lorvero.lorvero.ui.merchant

data class CertStatus(
    val isCertified: Boolean,
    val certifiedAt: String?,
    val latest: CertRequest?,
    val current: CertRequest?,
    val pending: CertRequest?,
    val submitsLeft: Int,
)
