package com.lorvero.lorvero.ui.forex

/**
 * Every valid index yields a null content type, so rows share one type.
 */
private class PostItemContentType(
    private val items: List<FXPost>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Item is read only for the index check; no content type is used.
        items[index]
        return null
    }
}
