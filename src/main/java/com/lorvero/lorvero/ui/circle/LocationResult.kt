/*
 * Holds one resolved place with its coordinates and derives a short label for display.
 */
package com.lorvero.lorvero.ui.circle

/** 地点结果 */
data class LocationResult(
    val text: String,
    val estado: String?,
    val cidade: String?,
    val bairro: String?,
    val latitude: Double,
    val longitude: Double,
    val cep: String? = null,
) {
    /**
     * Prefers city and state joined by " · ", falls back to text, then null.
     */
    val display: String?
        get() {
            // Empty strings count as missing, so a blank city never leaves a stray separator.
            val parts = listOfNotNull(
                cidade?.takeIf { it.isNotEmpty() },
                estado?.takeIf { it.isNotEmpty() },
            )
            return when {
                parts.isNotEmpty() -> parts.joinToString(" · ")
                text.isNotEmpty() -> text
                else -> null
            }
        }
}
