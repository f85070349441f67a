/*
 * Describes one certification submission: required license type, number and registered name, plus
 * optional photo, status, rejection note and creation time.
 */
package com.lorvero.lorvero.ui.merchant

data class CertRequest(
    val licenseType: String,
    val licenseNo: String,
    val registeredName: String,
    val legalPerson: String?,
    val licensePhoto: String?,
    val licensePhotoUrl: String?,
    val status: String?,
    val rejectNote: String?,
    val createdAt: String?,
)
