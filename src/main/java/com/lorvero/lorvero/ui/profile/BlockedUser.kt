package com.lorvero.lorvero.ui.profile

/**
 * avatarUrl and bio may be null; id and nickname never are.
 */
private data class BlockedUser(val id: Int, val nickname: String, val avatarUrl: String?, val bio: String?)
