/*
 * Finishes a reverse-geocode lookup by clearing the geocoding flag first.
 */
package com.lorvero.lorvero.ui.circle

internal fun applyReverseGeocode(
    resolved: LocationResult?,
    geocoding: androidx.compose.runtime.MutableState<Boolean>,
    result: androidx.compose.runtime.MutableState<LocationResult?>,
) {
    geocoding.value = false
    // A null result leaves the previous value in place.
    resolved?.let { result.value = it }
}
