package com.lorvero.lorvero.ui.forex

// Maps a lazy list index to the key of the item at that index.
internal class ItemKeyLambda(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  /**
   * The index must lie within items, and the returned key must be unique per item.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
