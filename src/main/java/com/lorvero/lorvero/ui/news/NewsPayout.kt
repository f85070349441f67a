package com.lorvero.lorvero.ui.news

/** Chave Pix cadastrada (tipo, chave e nome). */
data class NewsPayout(
    val pixKeyType: String,
    val pixKey: String,
    val pixName: String,
)
