/*
 * Fixed colour values for the forex screens; trend returns the brand red for rising values and a
 * green for falling ones.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.ui.graphics.Color

object FXColor {
    val brand = Color(0xFFF5222D)
    val brandSoft = Color(0xFFFFF1F0)
    val accent = Color(0xFFFF7A45)
    val gold = Color(0xFFFA8C16)
    val page = Color(0xFFF7F7FA)
    fun trend(up: Boolean) = Color(if (up) 0xFFF5222D else 0xFF52C41A)
    val chartPalette = listOf(Color(0xFFF5222D), Color(0xFFFF7A45), Color(0xFF1677FF))
}
