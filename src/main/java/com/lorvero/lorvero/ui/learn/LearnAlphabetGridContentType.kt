package com.lorvero.lorvero.ui.learn

private class LearnAlphabetGridContentType(
    private val items: List<LearnItem>,
) : (Int) -> Any? {
    /**
     * Every cell reports null, so the grid treats all items as one reusable kind.
     */
    override fun invoke(index: Int): Any? {
        items[index] // bounds check; content type is always null
        return null
    }
}
