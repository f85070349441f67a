/*
 * Bundles a title and subtitle string with one LocationResult value.
 */
package com.lorvero.lorvero.ui.circle

data class GeoSuggest(val title: String, val subtitle: String, val result: LocationResult)
