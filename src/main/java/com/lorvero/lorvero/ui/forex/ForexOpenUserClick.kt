package com.lorvero.lorvero.ui.forex

/**
 * Passes the author's user id, not the post id, to onOpenUser.
 */
private class ForexOpenUserClick(
    private val onOpenUser: (Int) -> Unit,
    private val post: FXPost
) : () -> Unit {
    override fun invoke() {
        onOpenUser(post.user.id)
    }
}
