/*
 * Holds a team invite's merchant name, optional logo URL and position.
 */
package com.lorvero.lorvero.ui.merchant

data class TeamInviteInfo(val merchantName: String, val logoUrl: String?, val position: String?)
