/*
 * Describes one quick-access card: its id, text, a drawable resource and two colour strings.
 */
package com.lorvero.lorvero.ui.home

import androidx.annotation.DrawableRes

data class QuickCard(
    val id: String,
    val title: String,
    val subtitle: String?,
    @DrawableRes val assetRes: Int,
    val color1: String,
    val color2: String
)
