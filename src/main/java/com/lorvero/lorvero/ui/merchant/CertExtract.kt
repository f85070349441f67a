/*
 * Carries a certificate photo URL, an aiAvailable flag and optional license fields that may be
 * null.
 */
package com.lorvero.lorvero.ui.merchant

data class CertExtract(
    val photoUrl: String,
    val aiAvailable: Boolean,
    val isLicense: Boolean?,
    val licenseType: String?,
    val registeredName: String?,
    val licenseNo: String?,
    val legalPerson: String?,
)
