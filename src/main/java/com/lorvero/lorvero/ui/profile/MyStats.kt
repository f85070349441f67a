/*
 * Profile counter snapshot built by loadStats; every field defaults to zero.
 */
package com.lorvero.lorvero.ui.profile

data class MyStats(
    val following: Int = 0,
    val fans: Int = 0,
    val moments: Int = 0,
    val comments: Int = 0,
    val growth: Int = 0,
)
