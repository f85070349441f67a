package com.lorvero.lorvero.ui.channel

import com.lorvero.lorvero.ui.home.FeedItem

// Abre o detalhe do item do canal; o id numerico vem depois do ultimo '-' do id do item.
internal class SceneChannelItemOpener2(
    private val item: FeedItem,
    private val onOpenDetail: (String, Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // For example, "post-42" gives 42, and an id with no '-' such as "42" also gives 42. If
        // the part after the last '-' is not an integer, as in "a-b", nothing opens.
        val itemId = item.id.substringAfterLast('-').toIntOrNull()
        if (itemId != null) onOpenDetail(item.type, itemId)
    }
}
