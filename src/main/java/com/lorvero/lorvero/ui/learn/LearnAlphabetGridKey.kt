package com.lorvero.lorvero.ui.learn

private class LearnAlphabetGridKey(
    private val items: List<LearnItem>,
    private val key: (Int, LearnItem) -> Any,
) : (Int) -> Any {
    /**
     * The item is looked up by position, so the key function sees the item drawn at that index.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
