/*
 * Turns a Brazilian state, given as a two-letter code or as its Portuguese full name, into an
 * uppercase two-letter code. code() trims and normalizes case, then looks the name up in a fixed
 * table of 27 entries.
 */
package com.lorvero.lorvero.ui.circle

/** 巴西州（UF）葡语全名（小写）→ 两字母缩写 */
object BrazilStates {
    private val codeByName = mapOf(
        "acre" to "AC", "alagoas" to "AL", "amapá" to "AP", "amazonas" to "AM",
        "bahia" to "BA", "ceará" to "CE", "distrito federal" to "DF", "espírito santo" to "ES",
        "goiás" to "GO", "maranhão" to "MA", "mato grosso" to "MT", "mato grosso do sul" to "MS",
        "minas gerais" to "MG", "pará" to "PA", "paraíba" to "PB", "paraná" to "PR",
        "pernambuco" to "PE", "piauí" to "PI", "rio de janeiro" to "RJ", "rio grande do norte" to "RN",
        "rio grande do sul" to "RS", "rondônia" to "RO", "roraima" to "RR", "santa catarina" to "SC",
        "são paulo" to "SP", "sergipe" to "SE", "tocantins" to "TO",
    )

    /** 取州缩写：输入（去空白后）为 2 个字符则按缩写大写返回；否则按葡语全名查表。查不到返回 null */
    fun code(from: String?): String? {
        val s = from?.trim() ?: return null
        // Any two-character input is taken as a code without checking the table, so " sp " becomes
        // "SP".
        if (s.length == 2) return s.uppercase()
        // Names must match with accents, so "Sao Paulo" lowercases to "sao paulo", which is not a
        // key, and null is returned.
        return codeByName[s.lowercase()]
    }
}
