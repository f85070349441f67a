/*
 * Removes the first occurrence of one URI from the shared image list by assigning a new list to
 * the state.
 */
package com.lorvero.lorvero.ui.forex

import android.net.Uri

import androidx.compose.runtime.MutableState

internal class RemoveImageAction(private val uri: Uri, private val imageUris: MutableState<List<Uri>>) :
    () -> Unit {
    override fun invoke() {
        imageUris.value = imageUris.value - uri
    }
}
