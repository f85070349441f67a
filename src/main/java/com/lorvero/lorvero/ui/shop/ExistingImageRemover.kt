/*
 * Click callback that removes images by key from shared state.
 */
package com.lorvero.lorvero.ui.shop

import androidx.compose.runtime.MutableState

import kotlin.Pair

internal class ExistingImageRemover(
    private val existingImages: MutableState<List<Pair<String, String>>>,
    private val key: String
) : () -> Unit {
    override fun invoke() {
        // Every pair with this key is dropped, and a fresh list is assigned.
        existingImages.value = existingImages.value.filterNot { it.first == key }
    }
}
