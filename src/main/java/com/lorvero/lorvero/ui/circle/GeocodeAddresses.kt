package com.lorvero.lorvero.ui.circle

import android.content.Context
import android.location.Address
import android.location.Geocoder
import java.util.Locale

// Searches within a bounding box around Brazil; retries with ", Brasil" appended when nothing is found.
internal fun geocodeAddresses(context: Context, query: String): List<Address> = try {
    val geocoder = Geocoder(context, Locale("pt", "BR"))
    // The box runs from -34.0,-74.0 (lower-left) to 5.4,-32.3 (upper-right), with at most 8
    // results.
    val results = geocoder.getFromLocationName(query, 8, -34.0, -74.0, 5.4, -32.3) ?: emptyList()
    // Retry only when the query doesn't already mention brasil, in any case.
    if (results.isEmpty() && !query.contains("brasil", true))
        geocoder.getFromLocationName("$query, Brasil", 8, -34.0, -74.0, 5.4, -32.3) ?: emptyList()
    else results
} catch (e: Throwable) {
    // Any failure returns an empty list, the same as no match.
    emptyList()
}
