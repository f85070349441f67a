/*
 * Turns a per-item content-type function into a lookup by index into a fixed list.
 */
package com.lorvero.lorvero.ui.forex

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside the list throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
