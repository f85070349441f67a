package com.lorvero.lorvero.ui.forex

// Maps a lazy list index to the content type of the item at that index.
internal class ItemContentTypeLambda(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * The index must lie within items; a null content type is allowed.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
