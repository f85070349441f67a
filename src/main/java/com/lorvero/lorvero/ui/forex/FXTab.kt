/*
 * Lists the four forex screen tabs, each with its display title.
 */
package com.lorvero.lorvero.ui.forex

enum class FXTab(val title: String) {
    MARKET("行情"),
    TREND("走势"),
    TALK("汇评"),
    MINE("我的"),
}
