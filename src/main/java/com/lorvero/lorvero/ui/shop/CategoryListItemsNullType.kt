package com.lorvero.lorvero.ui.shop

// Default content type for list items: none.
object CategoryListItemsNullType : (Any) -> Any? {
    /**
     * The item is ignored, so every entry gets the same null type.
     */
    override fun invoke(item: Any): Nothing? = null
}
