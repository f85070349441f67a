/*
 * Finishes an address search by clearing the geocoding flag, then applying the found place or
 * reporting a miss.
 */
package com.lorvero.lorvero.ui.circle

import android.content.Context
import android.widget.Toast
import com.google.android.gms.maps.model.LatLng

internal fun applySearchResult(
    resolved: LocationResult?,
    context: Context,
    geocoding: androidx.compose.runtime.MutableState<Boolean>,
    camera: com.google.maps.android.compose.CameraPositionState,
    marker: androidx.compose.runtime.MutableState<LatLng>,
    result: androidx.compose.runtime.MutableState<LocationResult?>,
    query: androidx.compose.runtime.MutableState<String>,
    suggestions: androidx.compose.runtime.MutableState<List<GeoSuggest>>,
) {
    geocoding.value = false
    if (resolved != null) {
        // Hands the resolved place to applyResult on the camera state, together with the marker,
        // result, query and suggestion states.
        camera.applyResult(marker, result, query, suggestions, resolved)
    } else {
        // A null result only shows a toast, and every other state is left unchanged.
        Toast.makeText(context, "未找到该地址", Toast.LENGTH_SHORT).show()
    }
}
