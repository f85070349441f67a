package com.lorvero.lorvero.ui.shop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

private suspend fun createShopCategory(
    name: String,
    categories: MutableState<List<ShopCategory>>,
    categoryId: MutableIntState,
    errorText: MutableState<String?>
) {
    // Any failure, including not being logged in, ends up in errorText instead of being thrown.
    runCatching {
        val token = Graph.auth.validAccessToken()
            ?: error("请先登录")
        val createdId = ShopManageApi.categoryCreate(name, token)
        // The list is reloaded before the new id is selected, so the selection refers to a loaded
        // category.
        categories.value = ShopManageApi.myCategories(token)
        categoryId.intValue = createdId
    }.onFailure { errorText.value = it.message }
}
