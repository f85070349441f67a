/*
 * Holds a user's numeric id, nickname and an avatar URL that may be null, compared by value.
 */
package com.lorvero.lorvero.ui.contrib

data class ContribUser(val id: Int, val nickname: String, val avatarUrl: String?)
