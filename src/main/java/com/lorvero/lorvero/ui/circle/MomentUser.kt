/*
 * Author of a moment, filled by Moment.parse from the user object.
 */
package com.lorvero.lorvero.ui.circle

data class MomentUser(val id: Int, val nickname: String, val avatarUrl: String?)
