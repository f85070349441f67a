package com.lorvero.lorvero.ui.shop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvero.lorvero.Graph

/** Create a category (name as typed), reload the category list, then assign the new id to the
 *  targeted batch card, or to the shared category selection when there is no valid target. */
internal suspend fun createCategoryAndAssign(
    name: String,
    categories: MutableState<List<ShopCategory>>,
    newCategoryTarget: MutableState<Int?>,
    batch: MutableState<List<BatchItem>>,
    categoryId: MutableIntState,
    errorText: MutableState<String?>,
) {
    try {
        val token = Graph.auth.validAccessToken() ?: error("\u8bf7\u5148\u767b\u5f55")
        val newId = ShopManageApi.categoryCreate(name, token)
        categories.value = ShopManageApi.myCategories(token)
        val target = newCategoryTarget.value
        // A stale index past the end of the list falls back to the shared selection rather than
        // being dropped.
        if (target != null && target < batch.value.size) {
            batch.value = batch.value.mapIndexed { i, item ->
                if (i == target) item.copy(fields = item.fields.copy(categoryId = newId)) else item
            }
        } else {
            categoryId.intValue = newId
        }
        // Cleared only on success; after a failure the target stays, so a retry assigns the same
        // card.
        newCategoryTarget.value = null
    } catch (e: Throwable) {
        // A missing login ends up here too, as its message.
        errorText.value = e.message
    }
}
